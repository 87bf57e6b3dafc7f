/*
 * Builds TXD containers byte by byte: texture chunks (type 0x15) each wrap a struct with platform,
 * name, format, size and pixel data, and the 0x16 container leads with a count. TxdParser turns
 * the bytes into textures, and TxdDecoder.toArgb turns each texture into ARGB ints. The tests
 * check decoded pixels for each format and the warning raised for each rejected texture.
 */
package zen.gtasaskinstudio.app.rw

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TxdTest {

    /**
     * Truncates each Int to a byte, so 0xFF becomes -1.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** A texture chunk named [name]; [dataSize] may disagree with [data] on purpose. */
    private fun texture(name: String, format: Int, w: Int, h: Int, data: ByteArray, platform: Int = 9, dataSize: Int = data.size) =
        rwChunk(0x15, rwChunk(1, le(platform, 0x1106) + name.toByteArray().copyOf(32) + ByteArray(32) +
            le(0, format, w or (h shl 16), 1 shl 8, dataSize) + data) + rwChunk(3, ByteArray(0)))

    /**
     * The count goes in the first struct byte and is passed apart from the textures, so the two
     * can disagree.
     */
    private fun txd(count: Int, vararg tex: ByteArray) =
        rwChunk(0x16, rwChunk(1, b(count, 0, 2, 0)) + tex.fold(ByteArray(0)) { a, t -> a + t })

    private fun parse(bytes: ByteArray) = TxdParser.parse(bytes) as TxdParseResult.Success

    @Test
    fun decodesEverySupportedFormat() {
        // The bytes 10 20 30 FF decode to 0xFF302010, which shows the stored order is blue, green,
        // red, alpha.
        val argb = texture("argb", TxdFormat.A8R8G8B8, 2, 1, b(0x10, 0x20, 0x30, 0xFF, 1, 2, 3, 0x80))
        // Red > blue: four colours. Pixels 0..3 use indices 0, 1, 2, 3.
        val dxt1 = texture("dxt1", TxdFormat.DXT1, 4, 4, b(0x00, 0xF8, 0x1F, 0x00, 0xE4, 0, 0, 0))
        // Blue <= red: index 2 is the mean, index 3 transparent black.
        val dxt1a = texture("dxt1a", TxdFormat.DXT1, 4, 4, b(0x1F, 0x00, 0x00, 0xF8, 0xE4, 0, 0, 0))
        // Alpha nibbles 15, 8, 0 over white.
        val dxt3 = texture("dxt3", TxdFormat.DXT3, 4, 4, b(0x8F, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0))
        // Block 0: a0 = a1 = 255 with indices 2, 6, 7; block 1: a0 = 70 > a1 = 0 with index 2.
        val white = b(0xFF, 0xFF, 0, 0, 0, 0, 0, 0)
        // Width 8 gives two 4×4 blocks side by side, so pixel 4 of row 0 is the first pixel of
        // block 1.
        val dxt5 = texture("dxt5", TxdFormat.DXT5, 8, 4,
            b(255, 255, 0xF2, 0x01, 0, 0, 0, 0) + white + b(70, 0, 2, 0, 0, 0, 0, 0) + white)
        val r = parse(txd(5, argb, dxt1, dxt1a, dxt3, dxt5))
        assertEquals(emptyList<Issue>(), r.issues)
        assertEquals(listOf("argb", "dxt1", "dxt1a", "dxt3", "dxt5"), r.textures.map { it.name })
        assertEquals(listOf("A8R8G8B8", "DXT1", "DXT1", "DXT3", "DXT5"), r.textures.map { it.formatName })
        val px = r.textures.map { TxdDecoder.toArgb(it) }
        assertArrayEquals(intArrayOf(0xFF302010.toInt(), 0x80030201.toInt()), px[0])
        // Index 2 is (2·c0 + c1) / 3, which gives red 255·2/3 = 170 (0xAA) and blue 85 (0x55).
        // Index 3 swaps the two.
        assertArrayEquals(intArrayOf(0xFFFF0000.toInt(), 0xFF0000FF.toInt(), 0xFFAA0055.toInt(), 0xFF5500AA.toInt()), px[1].copyOf(4))
        // With c0 (blue) ≤ c1 (red), index 2 is the mean, 255/2 = 127 (0x7F), on both channels.
        assertArrayEquals(intArrayOf(0xFF0000FF.toInt(), 0xFFFF0000.toInt(), 0xFF7F007F.toInt(), 0), px[2].copyOf(4))
        // The byte 0x8F holds nibble 15 for pixel 0 and nibble 8 for pixel 1. Each nibble is
        // scaled by 17, so 8·17 = 136 = 0x88.
        assertArrayEquals(intArrayOf(-1, 0x88FFFFFF.toInt(), 0x00FFFFFF), px[3].copyOf(3))
        // Block 0 has a0 = a1, so index 6 is 0 and index 7 is 255. Block 1 has a0 > a1, so index 2
        // is (6·70 + 0) / 7 = 60.
        assertEquals(listOf(255, 0, 255, 60), listOf(0, 1, 2, 4).map { px[4][it] ushr 24 })
    }

    @Test
    fun badTexturesAreSkippedWithWarnings() {
        // Eight zero bytes make exactly one 4×4 DXT1 block.
        val dxt1 = ByteArray(8)
        // The struct declares seven textures while five follow, and the expected issue list has
        // one warning per texture followed by a TRUNCATED issue.
        val r = parse(txd(7,
            texture("ps2", TxdFormat.DXT1, 4, 4, dxt1, platform = 6),
            texture("fmt", 0x99, 4, 4, dxt1),
            texture("size", TxdFormat.DXT1, 4, 4, dxt1, dataSize = 16),
            texture("wide", TxdFormat.DXT1, 0, 4, dxt1),
            texture("short", TxdFormat.DXT1, 4, 4, ByteArray(4), dataSize = 8),
        ))
        assertEquals(emptyList<TxdTexture>(), r.textures)
        assertEquals(listOf(IssueCode.TXD_UNSUPPORTED_PLATFORM, IssueCode.TXD_UNSUPPORTED_FORMAT, IssueCode.TXD_DATA_SIZE_MISMATCH,
            IssueCode.TXD_TEXTURE_INVALID, IssueCode.TXD_TEXTURE_INVALID, IssueCode.TRUNCATED), r.issues.map { it.code })
        // Issue 4 belongs to "short", which declares 8 data bytes but stores only 4.
        assertEquals("need=8 remaining=4", r.issues[4].detail)
        // A struct that claims more than its texture chunk holds skips that texture alone.
        val cut = parse(txd(2, texture("ok", TxdFormat.DXT1, 4, 4, dxt1), rwChunk(0x15, le(1, 1000, 0x1803FFFF))))
        assertEquals(listOf("ok"), cut.textures.map { it.name })
        assertEquals(IssueCode.TXD_TEXTURE_INVALID, cut.issues.single().code)
        // A chunk of type 0x10 is not a TXD container, so the whole parse fails.
        val notTxd = TxdParser.parse(rwChunk(0x10, ByteArray(0))) as TxdParseResult.Failure
        assertEquals(IssueCode.UNEXPECTED_STRUCTURE, notTxd.issues.single().code)
    }
}
