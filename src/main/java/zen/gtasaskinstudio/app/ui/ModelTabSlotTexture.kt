package zen.gtasaskinstudio.app.ui

import android.content.Context
import android.net.Uri

import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.saf.loadSlotTexture

// Loads the texture picked for a material slot.
internal suspend fun loadSlotPickerTexture(context: Context, uri: Uri): TxdTexture =
    loadSlotTexture(context, uri)
