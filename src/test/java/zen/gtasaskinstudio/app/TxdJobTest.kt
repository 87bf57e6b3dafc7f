/*
 * Writes a one-triangle DFF and a two-texture TXD with the rw writers, then loads both through the
 * UI with AppDriver. The steps run in order: the model is opened first, and Options then offers
 * Open TXD. Taps go to the centre of the ModelGLView, which the triangle covers, and they open the
 * panel for material "skin". Attaching and removing a PNG are each read back after another tap.
 * The view options are checked directly on the renderer's fields.
 */
package zen.gtasaskinstudio.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zen.gtasaskinstudio.app.gl.ModelGLView
import zen.gtasaskinstudio.app.rw.Atomic
import zen.gtasaskinstudio.app.rw.DffModel
import zen.gtasaskinstudio.app.rw.DffWriter
import zen.gtasaskinstudio.app.rw.Geometry
import zen.gtasaskinstudio.app.rw.Material
import zen.gtasaskinstudio.app.rw.TxdFormat
import zen.gtasaskinstudio.app.rw.frame
import zen.gtasaskinstudio.app.rw.le
import zen.gtasaskinstudio.app.rw.rwChunk

/** A DFF whose material names "skin": Open TXD, tap the model for its slot, attach and clear a PNG, view options. */
@RunWith(RobolectricTestRunner::class)
class TxdJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = AppDriver()

    @After fun tearDown() = app.stop()

    /** One upright triangle (Z up, facing the default camera) whose centre lies inside it, material "skin". */
    private fun dff(): ByteArray {
        // All three corners lie in the y = 0 plane. At z = 0 the triangle spans x from -0.5 to
        // 0.5, so the origin is inside it.
        val g = Geometry(DffWriter.geometryFlags(textured = true, normals = true), 3, 1,
            floatArrayOf(-1f, 0f, -1f, 1f, 0f, -1f, 0f, 0f, 1f), floatArrayOf(0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f),
            floatArrayOf(0f, 0f, 1f, 0f, .5f, 1f), false, 1, intArrayOf(0, 1, 2), intArrayOf(0),
            listOf(Material(-1, "skin", null)), null, null)
        return DffWriter.write(DffModel(DffWriter.RW_VERSION, listOf(frame(0, -1, "clump")), listOf(g), listOf(Atomic(0, 0, 5))))
    }

    /**
     * copyOf(32) zero-pads the name into a fixed 32-byte field, and would cut off a longer name.
     */
    private fun texture(name: String, format: Int) = rwChunk(0x15, rwChunk(1, le(9, 0x1106) + name.toByteArray().copyOf(32) +
        ByteArray(32) + le(0, format, 2 or (1 shl 16), 1 shl 8, 8) + ByteArray(8) { -1 }) + rwChunk(3, ByteArray(0)))

    /**
     * Only "skin" is listed after loading. The status counts it as loaded and counts "odd", with
     * format 0x99, as skipped.
     */
    private fun txd() = rwChunk(0x16, rwChunk(1, byteArrayOf(2, 0, 2, 0)) + texture("skin", TxdFormat.A8R8G8B8) + texture("odd", 0x99))

    /**
     * Searches the view tree depth-first and returns the first ModelGLView it meets, or null when
     * there is none.
     */
    private fun glView(v: View): ModelGLView? =
        v as? ModelGLView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { glView(g.getChildAt(it)) } }

    /** A DOWN/UP pair at the view's centre, which ModelGLView treats as a tap. */
    private fun tapCentre(v: ModelGLView) {
        val t = SystemClock.uptimeMillis()
        // Both events share one time and one point, with no move between them.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        // Lets the UI settle so the assertions that follow see the result of the tap.
        app.idle()
    }

    @Test fun txdStatusSlotTextureAndViewOptions() {
        app.start()
        app.click("Oke, Paham")
        app.click("EN")
        app.click("Open File")
        app.pick(tmp.newFile("body.dff").apply { writeBytes(dff()) })
        assertTrue(app.texts().toString(), app.waitFor("Options"))

        app.click("Options")
        app.click("Open TXD")
        app.pick(tmp.newFile("body.txd").apply { writeBytes(txd()) })
        app.click("Options")
        // The status text joins the file name, the load summary and the loaded texture names with
        // line breaks.
        assertTrue(app.texts().toString(), app.waitFor("body.txd\nTXD loaded: body.txd · 1 textures · 1 skipped\nskin"))
        app.click("Close")

        val gl = glView(app.activity.window.decorView) ?: error("no ModelGLView")
        assertTrue(gl.width > 0 && gl.height > 0)
        tapCentre(gl)
        assertTrue(app.texts().toString(), app.has("Material: skin") && app.has("No texture attached to this slot."))
        app.click("Attach PNG/TGA")
        app.pick(tmp.newFile("face.png").also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", it) })
        tapCentre(gl)
        assertTrue(app.texts().toString(), app.waitFor("Attached: face"))
        app.click("Remove texture")
        tapCentre(gl)
        assertTrue(app.texts().toString(), app.has("No texture attached to this slot.") && !app.has("Attached:"))
        app.click("Close")
        assertFalse(app.has("Material: skin"))

        app.click("Options")
        app.click("Wireframe mode")
        assertTrue(gl.modelRenderer.wireframe)
        gl.modelRenderer.yaw = 90f
        app.click("Reset camera")
        // Reset camera returns yaw to 25, the same starting value that ModelRendererTest checks.
        assertEquals(25f, gl.modelRenderer.yaw)
    }
}
