package zen.gtasaskinstudio.app.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.saf.loadSlotTexture

// Loads the texture picked for a material slot on the IO dispatcher; null when unreadable.
internal suspend fun loadSlotPickerTexture(context: Context, uri: Uri): TxdTexture? =
    withContext(Dispatchers.IO) { loadSlotTexture(context, uri) }
