/*
 * ModelRenderer's camera math through picking (no GL frame is drawn under Robolectric) and
 * ModelGLView's camera reset.
 */
package zen.gtasaskinstudio.app.gl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zen.gtasaskinstudio.app.scene.MeshDraw
import zen.gtasaskinstudio.app.scene.SceneBuffers

@RunWith(RobolectricTestRunner::class)
class ModelRendererTest {
    /** One triangle of material 3 standing in the X/Z plane through the origin (Z up). */
    private fun scene(): SceneBuffers {
        val v = floatArrayOf(-1f, 0f, -1f, 0f, 1f, 0f, 1f, 0f, -1f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 1f, 0f)
        return SceneBuffers(v, 3, shortArrayOf(0, 1, 2), listOf(MeshDraw(3, 0, 3)), ShortArray(0),
            FloatArray(0), floatArrayOf(0f, 0f, 0f), 1f, listOf(null, null, null, "body"), FloatArray(0))
    }

    @Test
    fun pickHitsTheTriangleUnderTheTapAndMissesElsewhere() {
        val r = ModelRenderer()
        assertNull(r.pickMaterial(0f, 0f))
        r.scene = scene()
        assertEquals(3, r.pickMaterial(0f, 0f))
        assertNull(r.pickMaterial(0.9f, 0.9f))
        // Panning 0.8 radius to the right moves the triangle's middle from the view's centre to
        // x = 0.8 / tan 22.5° ≈ 0.74.
        r.panX = 0.8f
        assertNull(r.pickMaterial(0f, 0f))
        assertEquals(3, r.pickMaterial(0.74f, 0f))
    }

    @Test
    fun resetCameraRestoresTheStartingCamera() {
        val v = ModelGLView(RuntimeEnvironment.getApplication())
        val r = v.modelRenderer
        fun cam() = listOf(r.yaw, r.pitch, r.distanceFactor, r.panX, r.panY)
        val start = cam()
        r.yaw = 100f; r.pitch = -40f; r.distanceFactor = 7f; r.panX = 0.3f; r.panY = -0.2f
        v.resetCamera()
        assertEquals(listOf(25f, 10f, 2.6f, 0f, 0f), cam())
        assertEquals(start, cam())
    }
}
