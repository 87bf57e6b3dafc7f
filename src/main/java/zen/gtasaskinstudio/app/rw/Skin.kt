package zen.gtasaskinstudio.app.rw

/**
 * Блок skin (per-vertex до maxWeightsPerVertex бонов и весов, id=0x116).
 */
class Skin(
    val numBones: Int,
    val maxWeightsPerVertex: Int,
    val usedBones: IntArray,
    val boneIndices: ByteArray,   // flat[vertexCount*maxWpv]
    val weights: FloatArray,      // flat[vertexCount*maxWpv]
    val inverseMatrices: FloatArray,
)
