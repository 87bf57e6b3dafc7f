/*
 * Supplies the rows of a lazy list, one row per entry in indices, each drawn by
 * RigTestPanelItemContent with the same loaded file and the shared animation, time, playback and
 * picker state objects.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import zen.gtasaskinstudio.app.ifp.IfpFile

/**
 * The state holders are passed through by reference, so every row works on the same instances.
 */
internal class RigTestPanelLazyColumnContent(
    private val indices: List<Int>,
    private val file: IfpFile?,
    private val animIndex: MutableIntState,
    private val time: MutableState<Float>,
    private val playing: MutableState<Boolean>,
    private val pickerOpen: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    public override operator fun invoke(LazyColumn: LazyListScope) {
        // Rows carry no content type of their own.
        val itemContentType: (Int) -> Any? = { null }
        // An empty indices list yields no rows; indices[index] maps a row position to its stored
        // entry, and a null key identifies rows by position.
        LazyColumn.items(
            count = indices.size,
            key = null,
            contentType = { index -> itemContentType(indices[index]) },
            itemContent = composableLambdaInstance(
                -632812321,
                true,
                RigTestPanelItemContent(indices, file, animIndex, time, playing, pickerOpen)
            ) as @Composable LazyItemScope.(Int) -> Unit
        )
    }
}
