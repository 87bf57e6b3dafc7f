/*
 * Reads the 18-byte TGA header, rejects anything unsupported or truncated with null, then walks
 * the pixel data either as one flat block or as RLE packets. Each source pixel is converted to
 * four output bytes. Local helpers share the header state: storePixel chooses greyscale or
 * true-colour conversion, and store places the bytes so rows always come out top-to-bottom.
 */
package zen.gtasaskinstudio.app.scene

import zen.gtasaskinstudio.app.rw.Limits

/**
 * Decodes Truevision TGA (`.tga`) into BGRA bytes.
 *
 * Supports uncompressed and RLE true-colour and greyscale images (types 2, 3, 10, 11)
 * with 8 / 16 / 24 / 32-bit pixels. Colour-mapped images are rejected.
 */
object TgaDecoder {

    fun decode(src: ByteArray): TgaImage? {
        // The fixed header is 18 bytes, and shorter input cannot hold the size or depth fields.
        if (src.size < 18) return null

        val idLength = src.readUnsignedByte(0)
        val colorMapType = src.readUnsignedByte(1)
        val imageType = src.readUnsignedByte(2)
        // Width and height are little-endian 16-bit values, so bytes 0x00 0x02 give 512.
        val width = src.readUnsignedByte(12) or (src.readUnsignedByte(13) shl 8)
        val height = src.readUnsignedByte(14) or (src.readUnsignedByte(15) shl 8)
        val pixelDepth = src.readUnsignedByte(16)
        val descriptor = src.readUnsignedByte(17)

        if (colorMapType != 0) return null
        // The 4096 cap bounds the output at 4096*4096*4 bytes (64 MiB) and keeps pixelCount*4 well
        // inside Int range.
        if (width <= 0 || height <= 0 || width > Limits.MAX_TEXTURE_DIM || height > Limits.MAX_TEXTURE_DIM) return null

        val rle = imageType == 10 || imageType == 11
        val gray = imageType == 3 || imageType == 11
        if (imageType != 2 && imageType != 10 && !gray) return null
        if (gray && pixelDepth != 8) return null
        if (!gray && pixelDepth !in intArrayOf(16, 24, 32)) return null

        val bytesPerPixel = if (pixelDepth == 16) 2 else pixelDepth / 8

        // Pixel data begins after the header plus the image ID field, whose length is byte 0.
        var pos = 18 + idLength

        // Descriptor bit 5 marks rows stored top-first, and the low four bits give the alpha bit
        // count.
        val topOrigin = (descriptor and 0x20) != 0
        val alphaBits = descriptor and 0x0F
        val pixelCount = width * height
        val out = ByteArray(pixelCount * 4)

        fun store(index: Int, v0: Int, v1: Int, v2: Int, v3: Int) {
            val x = index % width
            val y = index / width
            // Bottom-origin images are flipped: with height 4, source row 0 lands in output row 3.
            val dstRow = if (topOrigin) y else (height - 1 - y)
            val o = (dstRow * width + x) * 4
            out[o] = v0.toByte()
            out[o + 1] = v1.toByte()
            out[o + 2] = v2.toByte()
            out[o + 3] = v3.toByte()
        }

        fun storeFromTruecolor(index: Int, tp: Int) {
            when (pixelDepth) {
                8 -> {
                    val v = src[tp]
                    store(index, v.toInt(), v.toInt(), v.toInt(), 0xFF)
                }
                16 -> {
                    val p = src.readUnsignedByte(tp) or (src.readUnsignedByte(tp + 1) shl 8)
                    val r5 = p and 0x1F
                    val g5 = (p shr 5) and 0x1F
                    val b5 = (p shr 10) and 0x1F
                    // The top bit is treated as alpha only when the descriptor declares alpha
                    // bits; otherwise the pixel is opaque.
                    val a = if ((p shr 15) and 1 != 0 || alphaBits == 0) 0xFF else 0x00
                    store(index, expand5(r5), expand5(g5), expand5(b5), a)
                }
                24 -> store(index, src[tp].toInt(), src[tp + 1].toInt(), src[tp + 2].toInt(), 0xFF)
                else -> {
                    val a = if (alphaBits == 0) 0xFF else src[tp + 3].toInt()
                    store(index, src[tp].toInt(), src[tp + 1].toInt(), src[tp + 2].toInt(), a)
                }
            }
        }

        fun storePixel(index: Int, tp: Int) {
            when {
                gray -> {
                    val v = src.readUnsignedByte(tp)
                    store(index, v, v, v, 0xFF)
                }
                else -> storeFromTruecolor(index, tp)
            }
        }

        if (!rle) {
            // Raw data is bounds-checked once up front, so the loop reads without further checks.
            if (src.size < pos + pixelCount * bytesPerPixel) return null
            var tp = pos
            for (index in 0 until pixelCount) {
                storePixel(index, tp)
                tp += bytesPerPixel
            }
        } else {
            var index = 0
            while (index < pixelCount) {
                if (pos >= src.size) return null
                val hdr = src.readUnsignedByte(pos++)
                // The low seven bits hold count minus one, so header 0x83 is a run of 4 and 0x00
                // is one literal pixel.
                val count = (hdr and 0x7F) + 1
                if (hdr and 0x80 != 0) {
                    // A run packet repeats one pixel count times, and the index cap stops an
                    // overlong last packet from writing past the buffer.
                    if (pos + bytesPerPixel > src.size) return null
                    var n = 0
                    while (n < count && index < pixelCount) {
                        storePixel(index++, pos)
                        n++
                    }
                    // The run's single source pixel is consumed once, however many copies were
                    // written.
                    pos += bytesPerPixel
                } else {
                    if (pos + count * bytesPerPixel > src.size) return null
                    var tp = pos
                    var n = 0
                    while (n < count && index < pixelCount) {
                        storePixel(index++, tp)
                        tp += bytesPerPixel
                        n++
                    }
                    pos = tp
                }
            }
        }

        return TgaImage(width, height, out)
    }

    /**
     * Masks with 0xFF so bytes above 127 read as 128–255 instead of negative values.
     */
    private fun ByteArray.readUnsignedByte(index: Int): Int = this[index].toInt() and 0xFF

    /** Scales a 5-bit channel to 8 bits. */
    private inline fun expand5(x: Int): Int = ((x shl 3) or (x shr 2))
}
