/*
 * One draw call: a material and its contiguous index range.
 */
package zen.gtasaskinstudio.app.scene

class MeshDraw(
    val materialIndex: Int,
    val start: Int,
    val count: Int,
)
