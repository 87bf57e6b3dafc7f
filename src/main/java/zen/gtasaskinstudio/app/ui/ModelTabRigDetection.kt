/*
 * Suspending helper that runs mirror detection and then rig building on Dispatchers.Default, and
 * updates the rig, skeleton and panel states from the result.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zen.gtasaskinstudio.app.rig.AutoRig
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.scene.SceneBuffers

/**
 * Runs auto-rig detection on the scene and refreshes [rigResult].
 * Shows the skeleton on success, otherwise opens the rig panel.
 */
internal suspend fun detectAndRig(
    scene: SceneBuffers,
    rigMirror: MutableState<Boolean>,
    rigResult: MutableState<AutoRigResult?>,
    skeleton: MutableState<Boolean>,
    showRig: MutableState<Boolean>,
) {
    val detected = withContext(Dispatchers.Default) { AutoRig.detectMirror(scene.vertices) }
    // When detection returns null, the current mirror setting stays and is used instead.
    if (detected != null) rigMirror.value = detected
    val mirror = detected ?: rigMirror.value
    val r = withContext(Dispatchers.Default) { AutoRig.fromInterleaved(scene.vertices, mirror = mirror) }
    // Unlike the mirror toggle handler, a null result is stored here, clearing any earlier rig.
    rigResult.value = r
    if (r != null) {
        skeleton.value = true
    } else {
        showRig.value = true
    }
}
