package zen.gtasaskinstudio.app.scene

/** Decoded TGA as BGRA bytes, row-major top-to-bottom, `width * height * 4` length. */
class TgaImage(val width: Int, val height: Int, val bgra: ByteArray)
