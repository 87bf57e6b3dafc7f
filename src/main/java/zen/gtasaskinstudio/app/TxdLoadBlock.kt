package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

/** Загрузка TXD. */
internal suspend fun txdLoadBlock(context: Context, uri: Uri): TxdLoad = loadTxd(context, uri)
