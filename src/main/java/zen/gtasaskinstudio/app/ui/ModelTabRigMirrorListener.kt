/*
 * Toggle handler that stores the new mirror setting at once, then rebuilds the auto-rig from the
 * scene's interleaved vertices on Dispatchers.Default within the given scope.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zen.gtasaskinstudio.app.rig.AutoRig
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.scene.SceneBuffers

internal class ModelTabRigMirrorListener(
    private val scope: CoroutineScope,
    private val rigMirror: MutableState<Boolean>,
    private val scene: SceneBuffers,
    private val rigResult: MutableState<AutoRigResult?>,
) : (Boolean) -> Unit {
    override fun invoke(m: Boolean) {
        rigMirror.value = m
        scope.launch {
            val r = withContext(Dispatchers.Default) { AutoRig.fromInterleaved(scene.vertices, mirror = m) }
            // A null result is ignored, so the previous rig stays rather than being cleared; so is
            // one whose mirror setting has since been toggled again.
            if (r != null && rigMirror.value == m) rigResult.value = r
        }
    }
}
