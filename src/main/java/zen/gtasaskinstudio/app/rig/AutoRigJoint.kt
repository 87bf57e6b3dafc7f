package zen.gtasaskinstudio.app.rig

/**
 * Names one bone and gives its x, y, z position.
 */
data class AutoRigJoint(
    val boneName: String,
    val x: Double,
    val y: Double,
    val z: Double,
)
