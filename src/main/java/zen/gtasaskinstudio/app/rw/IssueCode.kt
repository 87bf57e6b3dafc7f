/*
 * Lists the stable identifiers for parse, limit, integrity, skinning and import findings. An Issue
 * pairs one of them with a Severity, an optional offset and detail text. A ParseFailure wraps a
 * single Issue for fatal cases.
 */
package zen.gtasaskinstudio.app.rw

/** Коды замечаний (стабильные идентификаторы). */
enum class IssueCode {
    /**
     * ParseFailure's message interpolates issue.code, which prints the constant's name, so
     * renaming a constant changes that text.
     */
    FILE_TOO_LARGE,
    TRUNCATED,
    CHUNK_EXCEEDS_PARENT,
    NO_CLUMP,
    NO_GEOMETRY,              // мешей нет
    TOO_MANY_ELEMENTS,
    NATIVE_GEOMETRY_UNSUPPORTED,
    UNEXPECTED_STRUCTURE,
    MULTI_CLUMP,
    MULTI_MORPH,
    MULTI_GEOMETRY,
    UNSUPPORTED_CHUNKS,
    TRAILING_BYTES,
    STRUCT_SIZE_HIGH_BYTE,
    // Проверки целостности и скиннинга
    SKIN_FORMAT_UNKNOWN,
    TRIANGLE_INDEX_OUT_OF_RANGE,
    MATERIAL_INDEX_OUT_OF_RANGE,
    NON_FINITE_VALUE,
    FRAME_PARENT_INVALID,
    ATOMIC_REF_INVALID,
    SKIN_BONE_INDEX_OUT_OF_RANGE,
    SKIN_WEIGHT_SUM,
    SKIN_UNWEIGHTED_VERTICES,
    SKIN_BONE_COUNT_MISMATCH,
    SKIN_BONE_ORDER_UNKNOWN,
    SKIN_REST_POSE_DIFFERS,
    // Импорт TXD
    TXD_UNSUPPORTED_PLATFORM,
    TXD_UNSUPPORTED_FORMAT,
    TXD_DATA_SIZE_MISMATCH,
    TXD_TEXTURE_INVALID,
    // Импорт OBJ
    OBJ_FACE_INVALID,
    OBJ_ATTRIBUTE_PARTIAL,
    OBJ_DIRECTIVE_IGNORED,
    // Импорт FBX
    FBX_PARTIAL,
}
