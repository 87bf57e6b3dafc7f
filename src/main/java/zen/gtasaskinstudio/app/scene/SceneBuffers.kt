/*
 * Holds one model's render-ready data: world-space vertices interleaved with normals, triangle
 * indices split into per-material draw ranges, wireframe indices, skeleton segments stored as six
 * floats each (two xyz endpoints), bounds, and joint positions.
 */
package zen.gtasaskinstudio.app.scene

class SceneBuffers(
    /** Interleaved: px, py, pz, nx, ny, nz (6 floats per vertex). */
    val vertices: FloatArray,
    val vertexCount: Int,
    val indices: ShortArray,
    /** One consecutive index range drawn with its own material's texture. */
    val draws: List<MeshDraw>,
    val wireIndices: ShortArray,
    val skeletonLines: FloatArray,
    val center: FloatArray,
    val radius: Float,
    val materialNames: List<String?>,
    /** World-space joint positions (3 floats each), used to hit-test joints for selection. */
    val framePositions: FloatArray,
    /** Per-vertex texture coords (2 per vertex), copied through from the source geometry. */
    val uvs: FloatArray = FloatArray(0),
    /** Index of the world-space axis treated as "up" by the view. */
    val viewUp: Int = 2,
)
