package zen.gtasaskinstudio.app.export

import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rig.AutoWeightResult

/**
 * Inputs to the pure bytes-in/bytes-out exporter.
 *
 * @param positions model-space positions, xyz interleaved, length `3*V`.
 * @param normals   per-vertex normals, xyz interleaved (or null).
 * @param uvs       per-vertex UVs, u,v interleaved, length `2*V` (or null).
 * @param triangles vertex indices, three per face, length `3*F`.
 * @param triMaterial per-face submesh index, length `F`.
 * @param textureNames one name per submesh.
 * @param rig       the joint hierarchy.
 * @param weights   the weights driving skinning.
 * @param applySwing apply the per-bone static swing in export (default on).
 */
class ExportInput(
    val positions: FloatArray,
    val normals: FloatArray?,
    val uvs: FloatArray?,
    val triangles: IntArray,
    val triMaterial: IntArray,
    val textureNames: List<String?>,
    val rig: AutoRigResult,
    val weights: AutoWeightResult,
    val applySwing: Boolean = true,
)
