package zen.gtasaskinstudio.app.saf

import zen.gtasaskinstudio.app.rw.TxdTexture

/** Авто-подбор текстур. */
class AutoTextureResult(
    val textures: List<TxdTexture>,
    val folder: String?,      // папка, где искали (для сообщений)
    val needsPermission: Boolean, // нет All Files Access
    val noPath: Boolean,          // нет пути к файлу (Drive/cloud)
)
