package zen.gtasaskinstudio.app.rw

/**
 * Статистика по скин-данным и вершинам.
 */
class SkinStats(
    val vertexCount: Int,
    val numBones: Int,
    val maxInfluences: Int,
    val badIndexVertices: Int,
    val badSumVertices: Int,
    val unweightedVertices: Int,
    val nonFiniteWeights: Int,
    val verticesPerBone: IntArray,
    val minWeightSum: Float,
    val maxWeightSum: Float,
)
