/*
 * Selection handler that writes the chosen PoseView into the shared pose view state.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState

internal class ModelTabPoseViewListener(
    private val poseView: MutableState<PoseView>,
) : (PoseView) -> Unit {
    override fun invoke(view: PoseView) {
        poseView.value = view
    }
}
