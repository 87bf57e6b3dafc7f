/*
 * Pairs picked image files with DFF texture names and turns primary-volume document ids into
 * paths. imageStem filters by extension and strips it. match builds a lowercase stem lookup from
 * the file list and then looks up each wanted name in it.
 */
package zen.gtasaskinstudio.app.scene

import java.util.Locale

/**
 * Pure helpers (no Android types → JVM-testable) for matching DFF texture names
 * to picked image files.
 *
 * **Matching policy:** a supplied image is applied to the texture
 * **strictly by name**. The file matches a DFF texture only when its
 * case-insensitive stem equals the model texture name used by the DFF
 * (`mia_guard_01.png` → `mia_guard_01`). There is NO positional / order-based
 * mapping: a picked file that does not correspond to any wanted texture is
 * simply not returned.
 */
object PngNames {

    /** Extensions treated as importable images (case-insensitive). */
    val IMAGE_EXTENSIONS: Set<String> = setOf("png", "jpg", "jpeg", "tga")

    /**
     * Map a SAF `documentId` (e.g. `primary:Download/mia_guard_01.png`) to an
     * absolute filesystem path, or `null` when it is not an accessible primary
     * volume path.
     */
    fun pathFromDocId(docId: String, storageRoot: String = "/storage/emulated/0"): String? {
        val colon = docId.indexOf(':')
        // colon <= 0 rejects ids with no colon or an empty volume. Any '..' segment is refused, so
        // the joined path stays textually under storageRoot.
        if (colon <= 0) return null
        val volume = docId.substring(0, colon)
        val rest = docId.substring(colon + 1)
        if (volume != "primary") return null
        if (rest.isEmpty() || rest.split('/').any { it == ".." }) return null
        return "$storageRoot/$rest"
    }

    /**
     * Base name (without extension) of an image file name, or `null` when it is
     * not an importable image or has an empty stem.
     */
    fun imageStem(fileName: String): String? {
        val dot = fileName.lastIndexOf('.')
        // dot <= 0 rejects names with no extension and names like ".png". The stem keeps its case
        // and any inner dots, so "a.b.PNG" gives "a.b".
        if (dot <= 0) return null
        val ext = fileName.substring(dot + 1).lowercase(Locale.ROOT)
        if (ext !in IMAGE_EXTENSIONS) return null
        return fileName.substring(0, dot)
    }

    /**
     * Strict name match: returns the wanted texture names that have a supplied
     * image whose stem matches **case-insensitively**, mapped to that file name.
     * Files that match no wanted texture are ignored.
     */
    fun match(fileNames: List<String>, wanted: Collection<String>): Map<String, String> {
        val byStem = HashMap<String, String>()
        for (f in fileNames) {
            val stem = imageStem(f) ?: continue
            // putIfAbsent keeps the first file per stem. If both "Guard.png" and "guard.jpg" are
            // supplied, the one earlier in the list wins.
            byStem.putIfAbsent(stem.lowercase(Locale.ROOT), f)
        }
        // The result follows the order of wanted and is keyed by each wanted name's own spelling,
        // not by the lowercased stem.
        val out = LinkedHashMap<String, String>()
        for (name in wanted) {
            val f = byStem[name.lowercase(Locale.ROOT)] ?: continue
            out[name] = f
        }
        return out
    }
}
