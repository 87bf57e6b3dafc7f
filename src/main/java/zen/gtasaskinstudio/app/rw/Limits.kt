/*
 * Holds fixed parser ceilings as compile-time constants. MAX_FILE_BYTES works out to 64 × 1024 ×
 * 1024 = 67,108,864 bytes.
 */
package zen.gtasaskinstudio.app.rw

/** Жёсткие пределы парсера. */
object Limits {
    const val MAX_FILE_BYTES = 64 * 1024 * 1024
    const val MAX_VERTICES = 65535        // инвариант RW: u16
    /**
     * Equals 2 × MAX_VERTICES: 2 × 65535 = 131070.
     */
    const val MAX_TRIANGLES = 131070
    const val MAX_MATERIALS = 1024
    const val MAX_FRAMES = 4096
    const val MAX_GEOMETRIES = 64
    const val MAX_UV_LAYERS = 8
    const val MAX_HANIM_NODES = 256
    const val MAX_MORPH_TARGETS = 16
    const val MAX_TEXTURE_DIM = 4096
    const val MAX_STRING = 128
}
