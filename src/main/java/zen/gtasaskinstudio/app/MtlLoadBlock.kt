package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

/** Тяжёлый блок загрузки MTL — на Dispatchers.Default. */
internal suspend fun mtlLoadBlock(
    context: Context,
    uri: Uri,
): Pair<String, ByteArray>? = loadMtlBytes(context, uri)
