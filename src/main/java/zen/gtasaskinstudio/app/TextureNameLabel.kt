/*
 * Maps a TXD texture to its name for the status line.
 */
package zen.gtasaskinstudio.app

import zen.gtasaskinstudio.app.rw.TxdTexture

/** Имя текстуры для строки статуса. */
internal object TextureNameLabel : (TxdTexture) -> CharSequence {
    override fun invoke(texture: TxdTexture): CharSequence = texture.name
}
