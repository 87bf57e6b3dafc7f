/*
 * Runs under Robolectric and covers three areas. PngNames pairs image files with texture names and
 * maps storage document ids to paths. TgaDecoder decodes hand-built TGA bytes to BGRA.
 * AutoTextures.find reports path and permission state while all-files access is switched on and
 * off.
 */
package zen.gtasaskinstudio.app.scene

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import zen.gtasaskinstudio.app.setAllFilesAccess
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zen.gtasaskinstudio.app.saf.AutoTextures

@RunWith(RobolectricTestRunner::class)
class TextureNamesTest {
    @Test fun pngNames() {
        // Matching ignores case, and the keys keep the texture name's case. "hat" has no image, so
        // it is left out.
        assertEquals(mapOf("Guard" to "guard.PNG", "face" to "FACE.tga"),
            PngNames.match(listOf("guard.PNG", "guard.jpg", "FACE.tga", "face.txt", "other.png"), listOf("Guard", "face", "hat")))
        // Only the last extension is removed.
        assertEquals("a.b", PngNames.imageStem("a.b.PNG"))
        assertNull(PngNames.imageStem(".png"))
        assertNull(PngNames.imageStem("skin.bmp"))
        // Only the "primary" volume maps to a path. Another volume id, a ".." step or a missing
        // colon gives null.
        assertEquals("/storage/emulated/0/Download/x.dff", PngNames.pathFromDocId("primary:Download/x.dff"))
        assertNull(PngNames.pathFromDocId("1234-5678:x.dff"))
        assertNull(PngNames.pathFromDocId("primary:a/../../etc"))
        assertNull(PngNames.pathFromDocId("nocolon"))
    }

    /**
     * An 18-byte TGA header with the image type at byte 2, width and height low bytes at 12 and
     * 14, depth at 16 and descriptor at 17. Only low bytes are set, so sizes stay below 256.
     */
    private fun header(type: Int, depth: Int, w: Int, h: Int, desc: Int = 0) =
        byteArrayOf(0, 0, type.toByte(), 0, 0, 0, 0, 0, 0, 0, 0, 0, w.toByte(), 0, h.toByte(), 0, depth.toByte(), desc.toByte())

    private fun px(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun tgaDecoder() {
        // Raw 24-bit, bottom-up: the first stored row lands at the bottom.
        val raw = TgaDecoder.decode(header(2, 24, 1, 2) + px(1, 2, 3, 4, 5, 6))!!
        // The 24-bit pixels keep their stored byte order and gain alpha 255.
        assertArrayEquals(px(4, 5, 6, 255, 1, 2, 3, 255), raw.bgra)
        // Top-down keeps the order.
        assertArrayEquals(px(1, 2, 3, 255, 4, 5, 6, 255), TgaDecoder.decode(header(2, 24, 1, 2, 0x20) + px(1, 2, 3, 4, 5, 6))!!.bgra)
        // RLE true colour: a run of 2 then one literal pixel.
        val rle = TgaDecoder.decode(header(10, 24, 3, 1, 0x20) + px(0x81, 9, 8, 7, 0x00, 1, 2, 3))!!
        // Packet 0x81 has its high bit set, so it is a run of (0x01 + 1) = 2 pixels. Packet 0x00
        // is a single raw pixel.
        assertArrayEquals(px(9, 8, 7, 255, 9, 8, 7, 255, 1, 2, 3, 255), rle.bgra)
        // Greyscale, raw and RLE.
        assertArrayEquals(px(200, 200, 200, 255), TgaDecoder.decode(header(3, 8, 1, 1) + px(200))!!.bgra)
        assertArrayEquals(px(7, 7, 7, 255, 7, 7, 7, 255), TgaDecoder.decode(header(11, 8, 2, 1) + px(0x81, 7))!!.bgra)
        // Truncated data, colour-mapped and bad depths are refused.
        assertNull(TgaDecoder.decode(header(2, 24, 2, 2) + px(1, 2, 3)))
        // The run packet has no pixel after it.
        assertNull(TgaDecoder.decode(header(10, 24, 2, 1) + px(0x81)))
        assertNull(TgaDecoder.decode(header(3, 16, 1, 1) + px(1, 2)))
    }

    @Test fun autoTexturesWithoutPath() {
        val ctx = RuntimeEnvironment.getApplication()
        setAllFilesAccess(true)
        // A content URI from this authority yields no path. With access granted, no permission is
        // asked for and no textures are found.
        val r = AutoTextures.find(ctx, Uri.parse("content://some.cloud/document/42"), listOf("skin"))
        assertTrue(r.noPath && !r.needsPermission && r.textures.isEmpty())
        setAllFilesAccess(false)
        assertTrue(AutoTextures.find(ctx, Uri.parse("content://some.cloud/document/42"), listOf("skin")).needsPermission)
        // With no texture names, neither flag is set.
        assertTrue(AutoTextures.find(ctx, Uri.parse("content://x/y"), emptyList()).let { !it.needsPermission && !it.noPath })
    }
}
