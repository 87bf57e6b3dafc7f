/*
 * Writes the export bytes to the chosen Uri on the IO dispatcher, then clears the pending bytes
 * and sets the dialog state to a done or a write-failure title and message pair.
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

private suspend fun writeExportAndReport(
    lang: Lang,
    uri: Uri,
    context: Context,
    bytes: ByteArray,
    pendingBytes: MutableState<ByteArray?>,
    exportDialog: MutableState<Pair<String, String>?>,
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
    exportDialog.value = dlg
}
