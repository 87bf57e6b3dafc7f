/*
 * Runs the metadata read, a byte read capped at 64 MiB and the texture decode in sequence, and
 * turns any failure along the way into null.
 */
package zen.gtasaskinstudio.app.saf

import android.content.Context
import android.net.Uri
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.rw.TxdTexture

/**
 * Loads a re-imported Slot's replacement picture as a texture through
 * [AutoTextures]. Returns null when the picture can't be read or decoded.
 */
fun loadSlotTexture(context: Context, uri: Uri): TxdTexture? {
    val info = (readSafFileInfo(context, uri) as? SafReadResult.Success)?.info ?: return null
    val bytes = (readSafBytes(context, info.uri, info.sizeBytes, Limits.MAX_FILE_BYTES)
            as? SafBytesResult.Success)?.bytes ?: return null
    // The extension comes from the display name, so a file without a name cannot be decoded.
    val name = info.displayName ?: return null
    // "skin.png" gives base "skin" and ext "png", while a name without a dot keeps the whole name
    // as base with an empty ext.
    val base = name.substringBeforeLast('.', name)
    val ext = name.substringAfterLast('.', "")
    return AutoTextures.decodeBytes(base, ext, bytes)
}
