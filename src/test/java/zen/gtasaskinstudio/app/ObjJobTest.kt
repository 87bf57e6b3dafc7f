/*
 * Opens an OBJ from the external volume and checks the vertex and triangle counts and the MTL
 * status in the options panel. It then loads a second MTL through Open MTL and expects its name.
 * Last, it opens a binary FBX and expects its own counts with no MTL text at all.
 */
package zen.gtasaskinstudio.app

import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home → Open File → an OBJ with its MTL beside it, Open MTL, then a binary FBX. */
@RunWith(RobolectricTestRunner::class)
class ObjJobTest {
    private val app = AppDriver()
    private val dir = File("/storage/emulated/0/zen-test-obj-${System.nanoTime()}")

    @After fun tearDown() { app.stop(); dir.deleteRecursively() }

    @Test fun objWithMtlThenFbx() {
        dir.mkdirs()
        setAllFilesAccess(true)
        val obj = File(dir, "model.obj").apply { writeText(TestFiles.obj()) }
        File(dir, "skin.mtl").writeText(TestFiles.mtl("Skin_A"))
        app.start()
        app.click("Oke, Paham")
        app.click("EN")
        app.click("Open File")
        app.answer(DocsProvider.serveExternal(obj))
        assertTrue(app.texts().toString(), app.waitFor("Options"))
        app.click("Options")
        // Even with skin.mtl beside the OBJ, the panel is expected to report that no MTL is
        // loaded.
        assertTrue(app.texts().toString(), app.has("5 vertices · 3 triangles") && app.has("No MTL yet"))

        app.click("Open MTL")
        app.pick(File(dir, "second.mtl").apply { writeText(TestFiles.mtl("Skin_B")) })
        // The panel is opened again after the pick, and the test waits for the name of the picked
        // MTL.
        app.click("Options")
        assertTrue(app.texts().toString(), app.waitFor("MTL loaded: second.mtl"))

        app.click("Close")
        app.click("Open")
        app.pick(File(dir, "quad.fbx").apply { writeBytes(TestFiles.fbx()) })
        assertTrue(app.waitFor("Options"))
        app.click("Options")
        // Any text containing MTL fails this check, so state from the OBJ must not carry over to
        // the FBX.
        assertTrue(app.texts().toString(), app.has("4 vertices · 2 triangles") && !app.has("MTL"))
    }
}
