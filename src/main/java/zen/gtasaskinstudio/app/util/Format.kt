/*
 * Human-readable byte sizes for the export dialogs.
 */
package zen.gtasaskinstudio.app.util

import java.util.Locale

/** [n] bytes as "512 B", "3.4 KB" or "1.2 MB" (steps of 1024, one decimal, dot separator). */
fun formatBytes(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024.0))
}
