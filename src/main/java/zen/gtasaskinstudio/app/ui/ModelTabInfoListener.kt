/*
 * Menu action that closes the options menu by clearing showOptions, then runs the info callback.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState

internal class ModelTabInfoListener(
    private val onInfo: () -> Unit,
    private val showOptions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOptions.value = false
        onInfo()
    }
}
