package zen.gtasaskinstudio.app.rig

/**
 * Pairs the detected up value with the placed joints.
 */
data class AutoRigResult(
    val up: HumanoidFitter.Up,
    val joints: List<AutoRigJoint>,
)
