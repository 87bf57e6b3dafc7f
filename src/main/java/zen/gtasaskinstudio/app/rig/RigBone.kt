package zen.gtasaskinstudio.app.rig

/** One bone of the skeleton. */
data class RigBone(val index: Int, val name: String, val parent: Int, val hanimId: Int?)
