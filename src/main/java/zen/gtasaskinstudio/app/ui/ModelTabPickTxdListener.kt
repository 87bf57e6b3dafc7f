/*
 * Menu action that closes the options menu by clearing showOptions, then runs the TXD pick
 * callback.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState

internal class ModelTabPickTxdListener(
    private val onPickTxd: () -> Unit,
    private val showOptions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOptions.value = false
        onPickTxd()
    }
}
