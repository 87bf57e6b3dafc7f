/*
 * Turns a skin name into a file-name-safe base and writes exported DFF bytes into a fixed
 * `ZenTools` folder under a given root. save builds the folder path, creates it if needed, picks a
 * free name with uniqueFile and writes the bytes. ensure only checks or creates the folder.
 */
package zen.gtasaskinstudio.app.export

import java.io.File
import java.io.IOException

/**
 * ZenTools export destination: a single fixed folder at the storage root,
 * `<root>/ZenTools/`.
 */
object ZenFolder {
    const val DIR_NAME = "ZenTools"

    /** File-name-safe base derived from the skin name (strips the extension, sanitizes, bounds). */
    fun safeBaseName(display: String?): String {
        // Keeps only the last path segment and drops the last extension. For example,
        // "/sdcard/Skins/my skin!.dff" becomes "my skin!", then "my_skin_", and after trimming
        // "my_skin".
        val raw = (display ?: "").trim().substringAfterLast('/').substringBeforeLast('.')
        val cleaned = raw.map { c -> if (c.isLetterOrDigit() || c == '_' || c == '-' || c == '.') c else '_' }
            .joinToString("").trim('_', '.')
        // The fallback applies to null, blank or all-invalid input, and the 60-character cap is
        // applied after it.
        return cleaned.ifEmpty { "skin_export" }.take(60)
    }

    /** `<dir>/<base>.<ext>`, appending _2, _3… if it already exists. */
    fun uniqueFile(dir: File, base: String, ext: String): File {
        var f = File(dir, "$base.$ext")
        var i = 2
        // Numbering starts at 2, so "a.dff" is followed by "a_2.dff", then "a_3.dff".
        while (f.exists()) { f = File(dir, "${base}_$i.$ext"); i++ }
        return f
    }

    /** Create `<root>/ZenTools/` if needed and write [bytes] to a unique DFF there. */
    fun save(root: File, base: String, bytes: ByteArray): File {
        val dir = File(root, DIR_NAME)
        // exists is checked again after a failed mkdirs because mkdirs also returns false when the
        // folder appeared between the two checks.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) throw IOException("cannot create ${dir.path}")
        val f = uniqueFile(dir, base, "dff")
        f.writeBytes(bytes)
        return f
    }

    /** True iff [root]/ZenTools exists or could be created. */
    fun ensure(root: File): Boolean {
        val dir = File(root, DIR_NAME)
        return dir.exists() || dir.mkdirs() || dir.exists()
    }
}
