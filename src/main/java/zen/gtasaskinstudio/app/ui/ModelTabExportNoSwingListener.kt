/*
 * Toggle handler that writes the chosen no-swing export flag straight into the shared Compose
 * state.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState

internal class ModelTabExportNoSwingListener(
    private val exportNoSwing: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        exportNoSwing.value = enabled
    }
}
