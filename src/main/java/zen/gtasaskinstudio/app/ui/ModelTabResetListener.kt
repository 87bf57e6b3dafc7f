/*
 * Menu action that increments resetTick and closes the options menu, so each press, even a
 * repeated one, gives a new value (2 becomes 3).
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ModelTabResetListener(
    private val resetTick: MutableIntState,
    private val showOptions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resetTick.intValue = resetTick.intValue + 1
        showOptions.value = false
    }
}
