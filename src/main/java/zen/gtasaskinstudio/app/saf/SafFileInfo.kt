package zen.gtasaskinstudio.app.saf

import android.net.Uri

/** Метаданные SAF-документа. */
data class SafFileInfo(
    val uri: Uri,
    val displayName: String?,
    val sizeBytes: Long?,
)
