/*
 * Summarises a rig check; both derived properties recompute from bones on every access, using
 * exact-match counts.
 */
package zen.gtasaskinstudio.app.ifp

/**
 * @property unknownIds ids seen in the IFP that match no template bone id, after excluding the
 *   fixed ignore set. Non-empty means the IFP targets a different rig than the standard base.
 */
class IfpRigReport(val bones: List<BoneUsage>, val unknownIds: Set<Long>) {
    val allMatch: Boolean get() = bones.all { it.exact > 0 }
    val missing: List<BoneUsage> get() = bones.filter { it.exact == 0 }
}
