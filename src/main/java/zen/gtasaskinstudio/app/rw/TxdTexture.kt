/*
 * Holds one texture's header fields and its level-0 bytes, which the parser sizes by
 * TxdFormat.expectedSize. formatName maps the code to a label, with '?' for unknown codes.
 */
package zen.gtasaskinstudio.app.rw

/** Одна текстура TXD: метаданные + сырые (сжатые либо несжатые) данные мип-уровня 0. */
class TxdTexture(
    val name: String,
    val maskName: String,
    val width: Int,
    val height: Int,
    val levels: Int,
    val d3dFormat: Int,
    val data: ByteArray,
) {
    val formatName: String
        get() = when (d3dFormat) {
            TxdFormat.A8R8G8B8 -> "A8R8G8B8"
            TxdFormat.DXT1 -> "DXT1"
            TxdFormat.DXT3 -> "DXT3"
            TxdFormat.DXT5 -> "DXT5"
            else -> "?"
        }
}
