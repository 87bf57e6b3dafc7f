/*
 * One split of the Bin Mesh PLG (0x50E): a material and its triangle-list vertex indices.
 */
package zen.gtasaskinstudio.app.rw

/** The vertex indices (three per triangle) drawn with material [materialIndex]. */
class BinMesh(val materialIndex: Int, val indices: IntArray)
