/*
 * rgba unpacks each ARGB int from TxdDecoder into four bytes in R, G, B, A order, and find returns
 * the first texture whose name matches ignoring case.
 */
package zen.gtasaskinstudio.app.scene

import zen.gtasaskinstudio.app.rw.TxdDecoder
import zen.gtasaskinstudio.app.rw.TxdTexture

/** Converts TXD textures into RGBA8888 byte buffers and looks textures up by name. */
object TextureSet {
    fun rgba(t: TxdTexture): ByteArray {
        val argb = TxdDecoder.toArgb(t)
        val out = ByteArray(argb.size * 4)
        for (i in argb.indices) {
            // toByte keeps the low eight bits after each shift, so 0x80FF0000 becomes bytes FF,
            // 00, 00, 80.
            val c = argb[i]
            out[i * 4] = (c shr 16).toByte()      // R
            out[i * 4 + 1] = (c shr 8).toByte()   // G
            out[i * 4 + 2] = c.toByte()           // B
            out[i * 4 + 3] = (c ushr 24).toByte() // A
        }
        return out
    }

    fun find(textures: List<TxdTexture>, name: String?): TxdTexture? =
        if (name.isNullOrEmpty()) null else textures.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
