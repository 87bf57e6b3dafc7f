/*
 * Toggle handler that sets ZenSettings.showWarnings, then saves the same value through ZenPrefs
 * using the held context.
 */
package zen.gtasaskinstudio.app.ui

import android.content.Context

internal class ModelTabWarningsListener(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        ZenSettings.showWarnings = enabled
        ZenPrefs.saveShowWarnings(context, enabled)
    }
}
