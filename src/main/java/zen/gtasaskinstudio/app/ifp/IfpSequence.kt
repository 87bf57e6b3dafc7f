/*
 * One named animation track with its frame type, frame count and bone id, plus decoded keyframes
 * when it was parsed with keys.
 */
package zen.gtasaskinstudio.app.ifp

class IfpSequence(
    val name: String,
    val frameType: Int,        // 4 = translation+rotation, 3 = rotation-only
    val frameCount: Int,
    // Raw LE-32 at object header offset 32; matched against rig HAnim ids in IfpRigCheck.
    // Unsigned 32-bit widened to a positive Long (0xFFFFFFFF = 4294967295), so IGNORED_IDS
    // compares against unsigned literals.
    val boneId: Long,
    val keys: IfpKeys? = null, // populated only when parsed with keys
)
