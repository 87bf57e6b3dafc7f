/*
 * Dismiss handler that closes the rig test by setting rigTest back to false.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState

internal class ModelTabRigTestDismissListener(
    private val rigTest: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rigTest.value = false
    }
}
