package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

/** Загрузка TXD. */
private suspend fun txdLoadBlock(context: Context, uri: Uri): TxdLoad = loadTxd(context, uri)
