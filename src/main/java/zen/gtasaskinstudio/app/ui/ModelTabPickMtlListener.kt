/*
 * Menu action that closes the options menu by clearing showOptions, then runs the MTL pick
 * callback.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState

internal class ModelTabPickMtlListener(
    private val onPickMtl: () -> Unit,
    private val showOptions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOptions.value = false
        onPickMtl()
    }
}
