package zen.gtasaskinstudio.app.rig

/** One animation frame's posed rig. */
class PoseFrame(
    val joints: List<AutoRigJoint>,
    val animatedBones: Int,
    val missing: List<String>,
    val shift: DoubleArray,
)
