/*
 * Job test "Open a DFF model": Home → Open File → loading → the model screen and its info dialog
 * (Info, Skeleton, Issues); and the failure screens: a file that is no DFF, and a DFF whose
 * validation errors block the view but whose issues stay reachable.
 */
package zen.gtasaskinstudio.app

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import zen.gtasaskinstudio.app.rw.DffWriter
import zen.gtasaskinstudio.app.rw.skinnedModel

/** Serves DocsProvider's files but holds background reads until [gate] opens, so loading stays on screen. */
class GatedDocs : ContentProvider() {
    private val docs = DocsProvider()
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = docs.query(uri, p, s, a, o)
    override fun openFile(uri: Uri, mode: String) =
        docs.openFile(uri, mode).also { if (!Looper.getMainLooper().isCurrentThread) gate.await(20, TimeUnit.SECONDS) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        var gate = CountDownLatch(1)
        fun serve(f: File): Uri = Uri.parse("content://zen.test.gated/document/${f.name}").also { DocsProvider.files[it.toString()] = f }
    }
}

@RunWith(RobolectricTestRunner::class)
class DffJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = AppDriver()

    @After fun tearDown() { GatedDocs.gate.countDown(); app.stop() }

    private fun startEnglish() { app.start(); app.click("Oke, Paham"); app.click("EN") }

    private fun assertShows(vararg lines: String) = lines.forEach { assertTrue("'$it' in ${app.texts()}", it in app.texts()) }

    /** Options (where present) → Info: the model info dialog. */
    private fun openInfo() { if (app.has("Options")) app.click("Options"); app.click("Info") }

    @Test fun openDffShowsItsInfoSkeletonAndIssues() {
        // Three-vertex skinned model (frames clump → Root → Bone) with 16 trailing bytes: one warning.
        val dff = File(tmp.root, "hero.dff").apply { writeBytes(DffWriter.write(skinnedModel()) + ByteArray(16) { -1 }) }
        Robolectric.setupContentProvider(GatedDocs::class.java, "zen.test.gated")
        GatedDocs.gate = CountDownLatch(1)
        startEnglish()
        app.click("Open File")
        // The loading sprite asks for a frame on every frame: let frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        app.answer(GatedDocs.serve(dff))
        assertShows("Hold on, sir…", "hero.dff")
        GatedDocs.gate.countDown()
        ShadowChoreographer.setPaused(false)
        assertTrue(app.texts().toString(), app.waitFor("Options"))

        openInfo()
        assertShows("Model info", "Info", "Skeleton", "Issues (1)")
        assertShows("hero.dff", "DFF", "RenderWare version", "0x36003", "Vertices / Triangles", "3 / 1", "tex")
        app.click("Skeleton")
        assertShows("Frame hierarchy (3)", "clump", "  Root", "    Bone")
        app.click("Issues (1)")
        assertShows("[WARN]", "Extra bytes remain after the geometry data.")
        assertTrue(app.has("16 (offset "))
    }

    @Test fun junkFailsToParseAndBlockedDffKeepsItsIssues() {
        startEnglish()
        app.click("Open File")
        app.pick(File(tmp.root, "junk.dff").apply { writeBytes(Random(3).nextBytes(64)) })
        assertTrue(app.texts().toString(), app.waitFor("The file could not be read as a DFF"))
        assertShows("junk.dff", "[ERROR]", "A chunk's size exceeds its container; the file is corrupt or not a DFF.")

        // A NaN vertex position parses but is an ERROR: the model opens without its view.
        val bytes = DffWriter.write(skinnedModel(positions = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 7.25f, 0f)))
        val at = (0..bytes.size - 4).single { i -> (0..3).all { bytes[i + it] == byteArrayOf(0, 0, 0xE8.toByte(), 0x40)[it] } }
        byteArrayOf(0, 0, 0xC0.toByte(), 0x7F).copyInto(bytes, at)
        app.click("Open File")
        app.pick(File(tmp.root, "nan.dff").apply { writeBytes(bytes) })
        assertTrue(app.texts().toString(), app.waitFor("The model is not drawn because validation found errors."))
        openInfo()
        assertShows("nan.dff", "3 / 1", "Issues (1)")
        app.click("Issues (1)")
        assertShows("[ERROR]", "NaN or infinite values found.", "geometry 0 positions")
    }
}
