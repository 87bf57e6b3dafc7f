package zen.gtasaskinstudio.app.rig

/**
 * Holds bone and weight arrays with vertex count and height, defaulting 1.0.
 */
class AutoWeightResult(
    val vertexCount: Int,
    val bones: IntArray,
    val weights: FloatArray,
    val height: Double = 1.0
)
