/*
 * Per-bone rig check counts: name-and-id matches and id-only matches.
 */
package zen.gtasaskinstudio.app.ifp

class BoneUsage(
    val name: String,
    val hanimId: Int,
    val exact: Int,
    val sameIdOtherName: Int,
)
