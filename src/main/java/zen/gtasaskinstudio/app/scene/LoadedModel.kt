package zen.gtasaskinstudio.app.scene

import zen.gtasaskinstudio.app.rw.DffModel
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.SkinStats

/**
 * Everything the viewport and the Textures/Materials/Model panels need for one
 * loaded file.
 */
class LoadedModel(
    val displayName: String?,
    val sizeBytes: Long?,
    val model: DffModel,
    val issues: List<Issue>,
    /** RpGeometry index rendered in the viewport and inspected in all panels. */
    val geometryIndex: Int,
    val skinStats: SkinStats?,
    /** Null when the parse had ERROR-severity issues (no safe rendering). */
    val scene: SceneBuffers?,
)
