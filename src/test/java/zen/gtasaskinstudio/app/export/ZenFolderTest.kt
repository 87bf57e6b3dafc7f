/*
 * Checks ZenFolder's naming rules. safeBaseName keeps the trimmed base name, with spaces turned
 * into underscores and "!" dropped. It falls back to "skin_export" when nothing is left and stops
 * at 60 characters. uniqueFile returns the plain name while that file is free, then numbers from
 * _2 upward.
 */
package zen.gtasaskinstudio.app.export

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZenFolderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun safeBaseName() {
        assertEquals("my_skin", ZenFolder.safeBaseName("/sdcard/Skins/my skin!.dff"))
        assertEquals("a.b-c", ZenFolder.safeBaseName("  a.b-c.obj "))
        for (empty in listOf(null, "", "  ", "!!!.dff")) assertEquals("skin_export", ZenFolder.safeBaseName(empty))
        assertEquals("x".repeat(60), ZenFolder.safeBaseName("x".repeat(80) + ".dff"))
    }

    @Test fun uniqueFileNumbersFromTwo() {
        val dir = tmp.root
        assertEquals(File(dir, "a.dff"), ZenFolder.uniqueFile(dir, "a", "dff"))
        File(dir, "a.dff").writeText("")
        assertEquals(File(dir, "a_2.dff"), ZenFolder.uniqueFile(dir, "a", "dff"))
        File(dir, "a_2.dff").writeText("")
        assertEquals(File(dir, "a_3.dff"), ZenFolder.uniqueFile(dir, "a", "dff"))
    }
}
