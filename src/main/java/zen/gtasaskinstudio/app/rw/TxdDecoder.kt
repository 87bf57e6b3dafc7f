/*
 * Turns a parsed TxdTexture's level-0 bytes into a width*height array of 0xAARRGGBB ints for
 * preview. toArgb picks the path by d3dFormat. Uncompressed data is repacked pixel by pixel. The
 * three block formats go through decodeBlocks, which walks 4x4 blocks row by row, builds a
 * four-entry palette from two 565 endpoints and then picks each pixel's alpha by format. The
 * u16/u32 helpers read little-endian values, expand565, mix and avgHalf build palette colours, and
 * decodeDxt5Alpha precomputes a block's 16 alpha values.
 */
package zen.gtasaskinstudio.app.rw

/**
 * Декод TXD-текстур в ARGB для превью. Поддерживает A8R8G8B8, DXT1, DXT3, DXT5.
 * Альфа-политика:
 *  - DXT1: однобитная альфа (c0<=c1 => 4-й цвет прозрачный);
 *  - DXT3: 4-битная альфа из 8 байт;
 *  - DXT5: интерполированная альфа-палитра из 8 значений, 3-битные индексы.
 * Возвращает IntArray в формате 0xAARRGGBB размером width*height.
 */
object TxdDecoder {

    /**
     * The output is allocated once and filled in place by the chosen decoder. Any other format
     * code throws IllegalArgumentException, with the code in hex. Data is expected to hold at
     * least TxdFormat.expectedSize bytes, which the parser requires before building a texture.
     */
    fun toArgb(t: TxdTexture): IntArray {
        val w = t.width; val h = t.height
        val out = IntArray(w * h)
        when (t.d3dFormat) {
            TxdFormat.A8R8G8B8 -> decodeA8R8G8B8(t.data, w, h, out)
            TxdFormat.DXT1 -> decodeBlocks(t.data, w, h, out, Dxt.DXT1)
            TxdFormat.DXT3 -> decodeBlocks(t.data, w, h, out, Dxt.DXT3)
            TxdFormat.DXT5 -> decodeBlocks(t.data, w, h, out, Dxt.DXT5)
            else -> throw IllegalArgumentException("format 0x" + Integer.toHexString(t.d3dFormat))
        }
        return out
    }

    // D3DFMT_A8R8G8B8 на little-endian: байты B G R A.
    private fun decodeA8R8G8B8(src: ByteArray, w: Int, h: Int, out: IntArray) {
        var p = 0
        val n = w * h
        for (i in 0 until n) {
            val b = src[p].toInt() and 0xFF
            val g = src[p + 1].toInt() and 0xFF
            val r = src[p + 2].toInt() and 0xFF
            val a = src[p + 3].toInt() and 0xFF
            // Example: bytes 10 20 30 FF give b=0x10, g=0x20, r=0x30, a=0xFF, packed as
            // 0xFF302010.
            out[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
            p += 4
        }
    }

    private enum class Dxt { DXT1, DXT3, DXT5 }

    private fun decodeBlocks(src: ByteArray, w: Int, h: Int, out: IntArray, kind: Dxt) {
        // The block grid rounds up so that partial edge blocks count: a 10x6 texture has 3x2
        // blocks. The minimum of 1 matches TxdFormat.blocks.
        val bw = maxOf(1, (w + 3) / 4)
        val bh = maxOf(1, (h + 3) / 4)
        // DXT1 blocks hold only colour data, while DXT3 and DXT5 put 8 alpha bytes before the
        // colour part.
        val blockSize = if (kind == Dxt.DXT1) 8 else 16

        // These scratch arrays are reused for every block and fully overwritten each time.
        val colors = IntArray(4)
        val px = IntArray(16)

        for (by in 0 until bh) {
            for (bx in 0 until bw) {
                // Blocks are stored row by row, so block (bx, by) starts at byte
                // (by*bw+bx)*blockSize.
                var off = (by * bw + bx) * blockSize
                var alphaTable: IntArray? = null // 16 значений 0..255 (для DXT5)
                var alphaBits = 0L // для DXT3
                var colorOff: Int

                when (kind) {
                    Dxt.DXT3 -> {
                        alphaBits = 0
                        for (i in 0 until 8) {
                            // The 8 alpha bytes are gathered little-endian into one Long, so pixel
                            // k's 4-bit alpha sits at bits 4k..4k+3.
                            alphaBits = alphaBits or ((src[off + i].toLong() and 0xFFL) shl (8 * i))
                        }
                        colorOff = off + 8
                    }
                    Dxt.DXT5 -> {
                        alphaTable = decodeDxt5Alpha(src, off)
                        colorOff = off + 8
                    }
                    else -> colorOff = off
                }

                // цвета
                val c0 = u16(src, colorOff)
                val c1 = u16(src, colorOff + 2)
                colors[0] = expand565(c0)
                colors[1] = expand565(c1)
                // Endpoint order picks the DXT1 mode: when c0 <= c1, compared as raw 16-bit
                // values, the block has three colours plus a transparent fourth. DXT3 and DXT5
                // always use four colours.
                val threeColor = kind == Dxt.DXT1 && c0 <= c1
                if (threeColor) {
                    colors[2] = avgHalf(colors[0], colors[1])
                    colors[3] = 0 // прозрачный
                } else {
                    // These are two-thirds/one-third blends. For example, red channels 255 and 0
                    // give 170 for colour 2 and 85 for colour 3.
                    colors[2] = mix(colors[0], colors[1], 2, 1)
                    colors[3] = mix(colors[0], colors[1], 1, 2)
                }
                // Holds 32 bits of 2-bit indices with pixel 0 in the lowest bits. The loop shifts
                // them out in row-major order.
                var idx = u32(src, colorOff + 4)

                for (y in 0 until 4) {
                    for (x in 0 until 4) {
                        val ci = idx and 3
                        idx = idx ushr 2
                        val a: Int = when (kind) {
                            // Only the fourth entry of a three-colour DXT1 block gets alpha 0.
                            // Since colours[3] is also 0, that pixel becomes fully transparent
                            // black.
                            Dxt.DXT1 -> if (threeColor && ci == 3) 0 else 255
                            Dxt.DXT3 -> {
                                val nib = ((alphaBits ushr ((y * 4 + x) * 4)) and 0xFL).toInt()
                                // Multiplying by 17 stretches 0..15 to 0..255. For example, nibble
                                // 15 gives 255 and 8 gives 136.
                                nib * 17
                            }
                            Dxt.DXT5 -> alphaTable!![y * 4 + x]
                        }
                        // Alpha comes only from the per-format value a, because the mask keeps
                        // just the RGB bits of the palette entry.
                        px[y * 4 + x] = (a shl 24) or (colors[ci] and 0x00FFFFFF)
                    }
                }

                // запись блока с обрезкой границ
                for (y in 0 until 4) {
                    for (x in 0 until 4) {
                        val gx = bx * 4 + x
                        val gy = by * 4 + y
                        // Clipping stops edge blocks of sizes not divisible by 4 from writing into
                        // the next row or past the array.
                        if (gx < w && gy < h) out[gy * w + gx] = px[y * 4 + x]
                    }
                }
            }
        }
    }

    /**
     * Builds the 16 alpha values of a DXT5 block in pixel order from its first 8 bytes: two
     * endpoints, then 48 bits of 3-bit indices.
     */
    private fun decodeDxt5Alpha(src: ByteArray, o: Int): IntArray {
        val a0 = src[o].toInt() and 0xFF
        val a1 = src[o + 1].toInt() and 0xFF
        val tab = IntArray(8)
        tab[0] = a0; tab[1] = a1
        // The endpoint comparison selects the mode. When a0 <= a1, the table ends with the fixed
        // values 0 and 255.
        if (a0 > a1) {
            for (i in 1 until 7) tab[1 + i] = ((7 - i) * a0 + i * a1) / 7
        } else {
            for (i in 1 until 5) tab[1 + i] = ((5 - i) * a0 + i * a1) / 5
            tab[6] = 0; tab[7] = 255
        }
        var bits = 0L
        // The six index bytes are packed little-endian, so pixel k's index occupies bits 3k..3k+2.
        for (i in 0 until 6) bits = bits or ((src[o + 2 + i].toLong() and 0xFFL) shl (8 * i))
        val res = IntArray(16)
        for (i in 0 until 16) {
            res[i] = tab[((bits ushr (3 * i)) and 7L).toInt()]
        }
        return res
    }

    private fun u16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    /**
     * The top byte can make the Int negative, which is why callers shift it with ushr.
     */
    private fun u32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
        ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    private fun expand565(c: Int): Int {
        val r5 = (c ushr 11) and 0x1F
        val g6 = (c ushr 5) and 0x3F
        val b5 = c and 0x1F
        // Bit replication fills the low bits, so 5-bit 31 becomes 255 and 0 stays 0. Green uses 6
        // bits, so 63 also becomes 255.
        val r = (r5 shl 3) or (r5 ushr 2)
        val g = (g6 shl 2) or (g6 ushr 4)
        val b = (b5 shl 3) or (b5 ushr 2)
        return (r shl 16) or (g shl 8) or b
    }

    // (2*a + b)/3 при w=2,1 — линейная интерполяция цветов DXT1
    private fun mix(a: Int, b: Int, wa: Int, wb: Int): Int {
        // The weights wa and wb must sum to 3 to match the divisor. Each channel is blended and
        // truncated separately.
        val r = (((a ushr 16) and 0xFF) * wa + ((b ushr 16) and 0xFF) * wb) / 3
        val g = (((a ushr 8) and 0xFF) * wa + ((b ushr 8) and 0xFF) * wb) / 3
        val bl = ((a and 0xFF) * wa + (b and 0xFF) * wb) / 3
        return (r shl 16) or (g shl 8) or bl
    }

    private fun avgHalf(a: Int, b: Int): Int {
        // Takes the per-channel mean, truncated down; for example, 255 and 0 give 127.
        val r = (((a ushr 16) and 0xFF) + ((b ushr 16) and 0xFF)) / 2
        val g = (((a ushr 8) and 0xFF) + ((b ushr 8) and 0xFF)) / 2
        val bl = ((a and 0xFF) + (b and 0xFF)) / 2
        return (r shl 16) or (g shl 8) or bl
    }
}
