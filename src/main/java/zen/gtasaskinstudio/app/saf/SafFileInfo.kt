/*
 * Reads a content URI's display name and size through the ContentResolver, then opens and
 * immediately closes a read-only descriptor to confirm the file can be read, returning the outcome
 * as a SafReadResult. A null cursor, a null descriptor and each caught exception each map to a
 * fixed failure reason.
 */
package zen.gtasaskinstudio.app.saf

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileNotFoundException

/** Метаданные SAF-документа. */
data class SafFileInfo(
    val uri: Uri,
    val displayName: String?,
    val sizeBytes: Long?,
)

/** MIME types we accept: any, so no assumption about the file kind. */
val SUPPORTED_MIME_TYPES = arrayOf("*/*")

/**
 * Only reads metadata and opens a descriptor to verify accessibility. Never
 * copies the file content.
 */
fun readSafFileInfo(context: Context, uri: Uri): SafReadResult { return try {
    var displayName: String? = null
    var sizeBytes: Long? = null
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (cursor.moveToFirst()) {
            if (nameColumn >= 0) displayName = cursor.getString(nameColumn)
            // A missing column or an SQL-null size leaves sizeBytes null rather than zero, so an
            // unknown size stays distinct from an empty file.
            if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) sizeBytes = cursor.getLong(sizeColumn)
        }
    } ?: return SafReadResult.Failure(SafFailureReason.CANNOT_OPEN)

    context.contentResolver.openFileDescriptor(uri, "r")?.use { /* verify readable */ }
        ?: return SafReadResult.Failure(SafFailureReason.CANNOT_READ)

    SafReadResult.Success(SafFileInfo(uri, displayName, sizeBytes))
} catch (e: SecurityException) {
    SafReadResult.Failure(SafFailureReason.CANNOT_OPEN, e)
} catch (e: FileNotFoundException) {
    SafReadResult.Failure(SafFailureReason.CANNOT_READ, e)
} catch (e: Exception) {
    SafReadResult.Failure(SafFailureReason.UNKNOWN, e)
} }
