/*
 * Opens an OBJ from the external volume and checks that the PNG and TGA textures stored beside it
 * are found for its two materials. openModel builds the folder, sets all-files access before the
 * activity starts, dismisses the first dialog, switches to English and answers the picker with an
 * external-storage document URI for the OBJ. One test expects the search to run at once; the other
 * expects a request for access, then a second search after the settings screen returns.
 */
package zen.gtasaskinstudio.app

import android.provider.Settings
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A model's textures found beside it: with all-files access, and through Grant without it. */
@RunWith(RobolectricTestRunner::class)
class AutoTextureJobTest {
    private val app = AppDriver()
    /**
     * The folder has to lie under /storage/emulated/0, because serveExternal builds the primary:
     * id by removing that prefix; nanoTime keeps separate runs apart.
     */
    private val dir = File("/storage/emulated/0/zen-test-auto-${System.nanoTime()}")

    @After fun tearDown() { app.stop(); dir.deleteRecursively() }

    private fun openModel(granted: Boolean) {
        dir.mkdirs()
        // Skin_A.png differs in case from the material skin_a, and the expected count of 2
        // requires both files to be matched.
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "Skin_A.png"))
        File(dir, "skin_b.tga").writeBytes(TestFiles.tga(2, 2))
        val obj = File(dir, "two.obj").apply {
            writeText("v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nusemtl skin_a\nf 1 2 3\nusemtl skin_b\nf 2 4 3\n")
        }
        setAllFilesAccess(granted)
        app.start()
        app.click("Oke, Paham")
        app.click("EN")
        app.click("Open File")
        app.answer(DocsProvider.serveExternal(obj))
    }

    @Test fun grantedFindsPngAndTga() {
        openModel(granted = true)
        assertTrue(app.texts().toString(), app.waitFor("Auto PNG from folder: ${dir.path} · 2 textures"))
    }

    @Test fun deniedAsksThenSearchesAgain() {
        openModel(granted = false)
        assertTrue(app.texts().toString(), app.waitFor("All files access"))
        app.click("Open permission settings")
        // Access is granted before the settings screen is answered, so the search after the return
        // can succeed; answer(null) cancels it and returns the launched intent, whose action is
        // checked.
        setAllFilesAccess(true)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, app.answer(null).action)
        assertTrue(app.texts().toString(), app.waitFor("· 2 textures"))
    }
}
