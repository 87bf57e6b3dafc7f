/*
 * Turns parse and validation findings into localized text. It maps each IssueCode and each
 * Severity to a StrKey, and describe joins the resolved strings into one line per Issue. Because
 * each mapping is an exhaustive `when` expression over an enum, adding a new code or severity
 * without a matching key fails to compile. The keys are resolved through str for the receiving
 * Lang.
 */
package zen.gtasaskinstudio.app.i18n

import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.IssueCode
import zen.gtasaskinstudio.app.rw.Severity

/** Per-code / per-severity → key terjemahan. */
fun IssueCode.strKey(): StrKey = when (this) {
    // There is exactly one key per code; several codes share no key, so each finding keeps its own
    // title.
    IssueCode.FILE_TOO_LARGE -> StrKey.IssueFileTooLarge
    IssueCode.TRUNCATED -> StrKey.IssueTruncated
    IssueCode.CHUNK_EXCEEDS_PARENT -> StrKey.IssueChunkExceedsParent
    IssueCode.NO_CLUMP -> StrKey.IssueNoClump
    IssueCode.NO_GEOMETRY -> StrKey.IssueNoGeometry
    IssueCode.TOO_MANY_ELEMENTS -> StrKey.IssueTooManyElements
    IssueCode.NATIVE_GEOMETRY_UNSUPPORTED -> StrKey.IssueNativeGeometry
    IssueCode.UNEXPECTED_STRUCTURE -> StrKey.IssueUnexpectedStructure
    IssueCode.MULTI_CLUMP -> StrKey.IssueMultiClump
    IssueCode.MULTI_MORPH -> StrKey.IssueMultiMorph
    IssueCode.MULTI_GEOMETRY -> StrKey.IssueMultiGeometry
    IssueCode.UNSUPPORTED_CHUNKS -> StrKey.IssueUnsupportedChunks
    IssueCode.TRAILING_BYTES -> StrKey.IssueTrailingBytes
    IssueCode.STRUCT_SIZE_HIGH_BYTE -> StrKey.IssueStructSizeHighByte
    IssueCode.TXD_UNSUPPORTED_PLATFORM -> StrKey.IssueTxdPlatform
    IssueCode.TXD_UNSUPPORTED_FORMAT -> StrKey.IssueTxdFormat
    IssueCode.TXD_DATA_SIZE_MISMATCH -> StrKey.IssueTxdDataSize
    IssueCode.TXD_TEXTURE_INVALID -> StrKey.IssueTxdInvalid
    IssueCode.SKIN_FORMAT_UNKNOWN -> StrKey.IssueSkinFormatUnknown
    IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE -> StrKey.IssueTriangleIndex
    IssueCode.MATERIAL_INDEX_OUT_OF_RANGE -> StrKey.IssueMaterialIndex
    IssueCode.NON_FINITE_VALUE -> StrKey.IssueNonFinite
    IssueCode.FRAME_PARENT_INVALID -> StrKey.IssueFrameParent
    IssueCode.ATOMIC_REF_INVALID -> StrKey.IssueAtomicRef
    IssueCode.SKIN_BONE_INDEX_OUT_OF_RANGE -> StrKey.IssueSkinBoneIndex
    IssueCode.SKIN_WEIGHT_SUM -> StrKey.IssueSkinWeightSum
    IssueCode.SKIN_UNWEIGHTED_VERTICES -> StrKey.IssueSkinUnweighted
    IssueCode.SKIN_BONE_COUNT_MISMATCH -> StrKey.IssueSkinBoneCount
    IssueCode.SKIN_BONE_ORDER_UNKNOWN -> StrKey.IssueSkinBoneOrder
    IssueCode.SKIN_REST_POSE_DIFFERS -> StrKey.IssueSkinRestPose
    IssueCode.OBJ_FACE_INVALID -> StrKey.IssueObjFace
    IssueCode.OBJ_ATTRIBUTE_PARTIAL -> StrKey.IssueObjAttributePartial
    IssueCode.OBJ_DIRECTIVE_IGNORED -> StrKey.IssueObjDirectiveIgnored
    IssueCode.FBX_PARTIAL -> StrKey.IssueFbxPartial
}

/**
 * The three severities map to the labels shown inside the square brackets.
 */
fun Severity.strKey(): StrKey = when (this) {
    Severity.ERROR -> StrKey.SeverityError
    Severity.WARNING -> StrKey.SeverityWarning
    Severity.INFO -> StrKey.SeverityInfo
}

/** Forensic line terlokalisasi: `[Severity] Pesan — detail (pada offset N)`. */
fun Lang.describe(issue: Issue): String = buildString {
    // The severity label comes first in square brackets, so lines can be told apart by level.
    append('[').append(str(this@describe, issue.severity.strKey())).append("] ")
    append(str(this@describe, issue.code.strKey()))
    // An empty detail is left out together with its dash separator.
    if (issue.detail.isNotEmpty()) append(" — ").append(issue.detail)
    // A negative offset means there is no position; offset 0 is still printed. For example, an
    // error of code TRUNCATED with detail "x" at offset 128 gives "[error label] truncated title —
    // x (offset label 128)".
    if (issue.offset >= 0) append(" (").append(str(this@describe, StrKey.AtOffset)).append(' ').append(issue.offset).append(')')
}
