/*
 * Builds export bytes from the scene and rig on the Default dispatcher, saves them under external
 * storage on the IO dispatcher, and reports the result through setExportResult. If the
 * save fails, the bytes stay in pendingBytes so they can still be written later. A blocked export
 * lists its reasons instead. An exception during export shows the generic write-failure dialog.
 * setExporting(false) comes only after the dialog value has been set.
 */
package zen.gtasaskinstudio.app.ui

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zen.gtasaskinstudio.app.export.ExportBytesResult
import zen.gtasaskinstudio.app.export.SceneExport
import zen.gtasaskinstudio.app.export.ZenFolder
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.scene.SceneBuffers
import zen.gtasaskinstudio.app.util.formatBytes

internal suspend fun runExportJob(
    context: Context,
    lang: Lang,
    sc: SceneBuffers,
    rg: AutoRigResult,
    flip: Boolean,
    applySwing: Boolean,
    baseName: String,
    pendingBytes: MutableState<ByteArray?>,
    setExportResult: (Pair<String, String>?) -> Unit,
    setExporting: (Boolean) -> Unit,
) {
    // Any exception from SceneExport.run becomes null, which the when below reports as a write
    // failure without keeping any bytes.
    val result = withContext(Dispatchers.Default) {
        try {
            SceneExport.run(sc, rg, flip, applySwing)
        } catch (e: Exception) {
            null
        }
    }
    when (result) {
        is ExportBytesResult.Success -> {
            val saved = withContext(Dispatchers.IO) {
                try {
                    // A thrown exception becomes null here, which sends control to the branch that
                    // keeps the bytes.
                    ZenFolder.save(Environment.getExternalStorageDirectory(), baseName, result.bytes)
                } catch (e: Exception) {
                    null
                }
            }
            if (saved != null) {
                try {
                    // Scan failures are ignored, because the file is already saved and the done
                    // dialog should still appear.
                    MediaScannerConnection.scanFile(context, arrayOf(saved.absolutePath), null, null)
                } catch (e: Exception) {
                }
                // Report where the file landed and its size; with warnings enabled,
                // add the computed numbers, the export notes and the untested reminder.
                setExportResult(str(lang, StrKey.ExportDoneTitle) to run {
                    val head = fmt(lang, StrKey.ExportSavedPath, saved.absolutePath) +
                        " (" + formatBytes(result.bytes.size.toLong()) + ")"
                    if (!ZenSettings.showWarnings) head else {
                        // Each note holds id and en text. Lang.ID picks the id text, and every
                        // other language gets the en text.
                        val reportLines = result.notes.joinToString("\n") { n -> if (lang == Lang.ID) n.id else n.en }
                        val numbers = fmt(lang, StrKey.ExportDone, saved.name,
                            formatBytes(result.bytes.size.toLong()),
                            result.info.scale, result.info.maxSwingDegrees, result.info.worstBone)
                        buildString {
                            append(head).append('\n')
                            append(numbers)
                            if (reportLines.isNotEmpty()) append('\n').append(reportLines)
                            append('\n').append(str(lang, StrKey.ExportUntested))
                        }
                    }
                })
            } else {
                // Unlike the null-result path, these bytes are kept so they can still be written
                // later.
                pendingBytes.value = result.bytes // kept for a manual save
                setExportResult(str(lang, StrKey.ExportBlockedTitle) to
                    (str(lang, StrKey.ExportWriteFail) + "\n" + str(lang, StrKey.ExportPermission)))
            }
        }
        is ExportBytesResult.Blocked ->
            setExportResult(str(lang, StrKey.ExportBlockedTitle) to
                result.reasons.joinToString("\n") { if (lang == Lang.ID) it.id else it.en })
        // Reached only when the export step threw.
        null ->
            setExportResult(str(lang, StrKey.ExportBlockedTitle) to str(lang, StrKey.ExportWriteFail))
    }
    // Runs after every branch, since none of them returns early.
    setExporting(false)
}
