/*
 * Loads a humanoid OBJ, auto-rigs it and exports a DFF that must parse as a skinned ped. It then
 * turns the export folder into a plain file so the save fails, and saves the same bytes through a
 * document picked with Save as. assertSkinnedPed runs on both outputs, so the two files are
 * checked the same way.
 */
package zen.gtasaskinstudio.app

import android.content.Intent
import android.os.Environment
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zen.gtasaskinstudio.app.rig.RigFixtures
import zen.gtasaskinstudio.app.rw.DffParseResult
import zen.gtasaskinstudio.app.rw.DffParser

/** OBJ humanoid → Auto-rig → Export DFF into ZenTools; then a failing save goes through Save as. */
@RunWith(RobolectricTestRunner::class)
class ExportJobTest {
    private val app = AppDriver()
    private val dir = File(System.getProperty("java.io.tmpdir"), "zen-test-export-${System.nanoTime()}")

    @After fun tearDown() { app.stop(); dir.deleteRecursively() }

    /** Parses [bytes] as a 33-frame ped with a 32-bone skin whose weights sum to 1 per vertex. */
    private fun assertSkinnedPed(bytes: ByteArray) {
        // The cast throws if parsing does not succeed, which fails the test before any count is
        // checked.
        val model = (DffParser.parse(bytes) as DffParseResult.Success).model
        assertEquals(33, model.frames.size)
        val g = model.geometries.single()
        val skin = g.skin!!
        assertEquals(32, skin.numBones)
        // Weights are stored per vertex with a stride of maxWeightsPerVertex, so vertex v starts
        // at v * n.
        val n = skin.maxWeightsPerVertex
        for (v in 0 until g.vertexCount)
            assertEquals("vertex $v", 1f, (0 until n).sumOf { skin.weights[v * n + it].toDouble() }.toFloat(), 1e-4f)
    }

    @Test fun autoRigThenExportAndSaveAs() {
        dir.mkdirs()
        // Access is set before start so the export can write to the external storage root.
        setAllFilesAccess(true)
        val obj = File(dir, "man.obj").apply { writeText(RigFixtures.humanoid().obj()) }
        app.start()
        app.click("Oke, Paham")
        app.click("EN")
        app.click("Open File")
        app.pick(obj)
        assertTrue(app.texts().toString(), app.waitFor("Auto-rig"))
        app.click("Auto-rig")
        assertTrue(app.texts().toString(), app.waitFor("Export DFF", 30000))
        app.click("Close")

        app.click("Export DFF")
        assertTrue(app.texts().toString(), app.waitFor("Export finished", 30000))
        assertTrue(app.texts().toString(), app.has("ZenTools/man.dff"))
        // The file is read from the path the finished dialog named, under the external storage
        // directory.
        val saved = File(Environment.getExternalStorageDirectory(), "ZenTools/man.dff")
        val bytes = saved.readBytes()
        assertSkinnedPed(bytes)
        app.click("Close")

        // ZenTools as a plain file: the save fails and the blocked dialog keeps the bytes for Save as.
        saved.parentFile!!.deleteRecursively()
        // With an empty file where the ZenTools folder was, writing man.dff beneath it cannot
        // succeed.
        saved.parentFile!!.writeText("")
        app.click("Export DFF")
        assertTrue(app.texts().toString(), app.waitFor("Export blocked", 30000))
        assertTrue(app.texts().toString(), app.has("Could not write the file."))
        app.click("Choose location")
        // Old content is written first so the byte comparison below also shows that the save
        // replaces the whole file and leaves none of the old bytes.
        val out = File(dir, "picked.dff").apply { writeText("old content, longer than nothing") }
        val intent = app.answer(DocsProvider.serve(out))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        // The suggested title is the OBJ name without its extension.
        assertEquals("man", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(app.texts().toString(), app.waitFor("Saved to: picked.dff"))
        // Save as must write exactly the bytes of the first export.
        assertArrayEquals(bytes, out.readBytes())
        assertSkinnedPed(out.readBytes())
    }
}
