/*
 * The 12-byte header of a RenderWare stream chunk: type, content size and the raw library id
 * word, plus the offset where the header starts. The content follows the header directly.
 */
package zen.gtasaskinstudio.app.rw

/** Header of one chunk at [start]; [libraryId] is the raw third word. */
class ChunkHeader(val type: Int, val size: Int, val libraryId: Int, val start: Int) {
    val contentStart: Int get() = start + 12
    val contentEnd: Int get() = contentStart + size
    /** Decoded RenderWare version, e.g. 0x36003 for the word 0x1803FFFF. */
    val version: Int get() = Rw.rwVersion(libraryId)
}
