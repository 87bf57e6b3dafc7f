/*
 * Holds the D3D9 platform code and the four pixel-format codes that the parser and decoder accept,
 * and computes each format's level-0 byte size.
 */
package zen.gtasaskinstudio.app.rw

/**
 * Коды RW D3D-формата и платформы TXD.
 */
object TxdFormat {
    const val PLATFORM_D3D9 = 9
    const val A8R8G8B8 = 0x00000015 // несжатый 32-bit
    const val DXT1     = 0x31545844 // FOURCC 'DXT1'
    const val DXT3     = 0x33545844 // FOURCC 'DXT3'
    const val DXT5     = 0x35545844 // FOURCC 'DXT5'

    /** Ожидаемый размер данных мип-уровня 0 в байтах; -1 если формат не поддержан. */
    fun expectedSize(format: Int, w: Int, h: Int): Long = when (format) {
        // Example: a 10x6 DXT1 texture takes 3x2 blocks of 8 bytes, 48 bytes in all.
        DXT1 -> 8L * blocks(w) * blocks(h)
        DXT3, DXT5 -> 16L * blocks(w) * blocks(h)
        A8R8G8B8 -> 4L * w * h
        else -> -1L
    }

    private fun blocks(n: Int): Long = maxOf(1, (n + 3) / 4).toLong()
}
