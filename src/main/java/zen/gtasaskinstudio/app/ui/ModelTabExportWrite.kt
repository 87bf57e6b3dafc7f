/*
 * Writes the export bytes to the chosen Uri on the IO dispatcher, then clears the pending bytes
 * and hands the dialog a done or a write-failure title and message pair. writeBytesTo does the
 * plain write through the content resolver.
 */
package zen.gtasaskinstudio.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.i18n.StrKey

internal suspend fun writeExport(
    context: Context,
    lang: Lang,
    uri: Uri,
    bytes: ByteArray,
    pendingBytes: MutableState<ByteArray?>,
    setExportResult: (Pair<String, String>?) -> Unit,
) {
    val ok = withContext(Dispatchers.IO) { writeBytesTo(context, uri, bytes) }
    // Cleared whether or not the write succeeded.
    pendingBytes.value = null
    val dlg = if (ok) {
        // Uses "dff" when the Uri has no last path segment.
        str(lang, StrKey.ExportDoneTitle) to fmt(lang, StrKey.ExportSavedPath, uri.lastPathSegment ?: "dff")
    } else {
        str(lang, StrKey.ExportBlockedTitle) to str(lang, StrKey.ExportWriteFail)
    }
    setExportResult(dlg)
}

/** Writes [bytes] to [uri], truncating what was there; false when it cannot be opened or written. */
internal fun writeBytesTo(context: Context, uri: Uri, bytes: ByteArray): Boolean = try {
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } != null
} catch (e: Exception) {
    false
}
