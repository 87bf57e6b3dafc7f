/*
 * Holds the two results of loading an OBJ: Loaded carries the built scene, counts and parse
 * issues, while Failed carries only issues.
 */
package zen.gtasaskinstudio.app.obj

import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.scene.SceneBuffers

sealed class ObjLoadOutcome {
    class Loaded(
        val displayName: String?,
        val sizeBytes: Long?,
        val scene: SceneBuffers,
        val vertexCount: Int,
        val triangleCount: Int,
        val issues: List<Issue>,
    ) : ObjLoadOutcome()

    class Failed(val issues: List<Issue>) : ObjLoadOutcome()
}
