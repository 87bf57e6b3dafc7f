/*
 * Drives the app under Robolectric through AppDriver, with a fresh start in each test and a stop
 * after it. The first test dismisses the beta notice with its toggle ticked, then switches to
 * English and the dark theme, and checks that all three survive recreate(). The second test
 * dismisses the notice without ticking, walks the open-file error and retry path, and expects the
 * notice back after recreate().
 */
package zen.gtasaskinstudio.app

import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = AppDriver()

    @After fun tearDown() = app.stop()

    @Test fun homeTogglesAndBetaSurviveRestart() {
        app.start()
        assertTrue(app.texts().toString(), app.has("THIS APP BETA VERSION"))
        // The toggle is ticked before "Oke, Paham". The second test skips this step, and there the
        // notice returns after recreate().
        app.clickToggle(SemanticsProperties.ToggleableState)
        app.click("Oke, Paham")
        assertFalse(app.has("THIS APP BETA VERSION"))
        assertTrue(app.has("Buat skin GTA-mu sekarang") && app.has("Buka Berkas") && app.has("Versi 1.0"))

        app.click("EN")
        assertTrue(app.has("Make your GTA skin now") && app.has("Open File"))
        // The theme button then offers the other theme, so after Dark it reads "Light".
        app.click("Dark")
        assertTrue(app.has("Light"))
        app.recreate()
        assertTrue(app.texts().toString(), app.has("Make your GTA skin now") && app.has("Light"))
        assertFalse(app.has("THIS APP BETA VERSION"))
    }

    @Test fun unreadablePickRetriesThenATextFileShowsNotDff() {
        app.start()
        app.click("Oke, Paham")
        app.click("Buka Berkas")
        app.answer(android.net.Uri.parse("content://${DocsProvider.AUTHORITY}/document/gone.dff"))
        assertTrue(app.texts().toString(), app.has("Terjadi Kesalahan"))
        app.click("Coba Lagi")
        app.pick(File(tmp.root, "notes.txt").apply { writeText("hello") })
        assertTrue(app.texts().toString(), app.has("Currently supported") || app.has("Format yang dibaca"))
        assertTrue(app.has("notes.txt"))
        app.recreate()
        assertTrue("beta comes back when not ticked", app.has("THIS APP BETA VERSION"))
    }
}
