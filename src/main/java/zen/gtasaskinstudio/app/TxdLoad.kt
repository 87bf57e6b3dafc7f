package zen.gtasaskinstudio.app

import zen.gtasaskinstudio.app.rw.TxdTexture

/**
 * A standalone TXD import: the named textures, with every one the
 * decoder could not read counted rather than dropped quietly.
 */
internal class TxdLoad(val name: String?, val textures: List<TxdTexture>, val skipped: Int)
