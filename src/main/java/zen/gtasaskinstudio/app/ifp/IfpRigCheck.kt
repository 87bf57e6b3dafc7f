/*
 * Counts how often each pair of sequence name and bone id occurs across all animations. It then
 * reports, for each weighted standard-rig bone, how many sequences match both name and id and how
 * many share only the id. Ids that belong neither to the rig nor to the ignore list are collected
 * as unknown.
 */
package zen.gtasaskinstudio.app.ifp

import zen.gtasaskinstudio.app.rig.GtaStandardRig

/**
 * Diagnostic only. Compares the sequences of an IFP against the weighted bones of the standard
 * rig, using each sequence's [IfpSequence.boneId] as the HAnim id.
 *
 * Primary match key is (name, hanimId); the aggregate (id-only) count is kept separately for the
 * diagnostic wording. Ids seen in the file that are neither template ids nor in the ignore set
 * are reported as unknown.
 */
object IfpRigCheck {
    private val IGNORED_IDS: Set<Long> = setOf(
        0xFFFFFFFFL,
        304L,
        305L,
    )

    fun check(file: IfpFile): IfpRigReport {
        val exact = HashMap<Pair<String, Long>, Int>()
        val byId = HashMap<Long, Int>()
        val seenIds = HashSet<Long>()
        for (anim in file.animations) for (s in anim.sequences) {
            exact.merge(s.name to s.boneId, 1) { a, b -> a + b }
            byId.merge(s.boneId, 1) { a, b -> a + b }
            seenIds.add(s.boneId)
        }
        val templateIds = GtaStandardRig.WEIGHTED.mapNotNull { it.hanimId?.toLong() }.toSet()
        val bones = GtaStandardRig.WEIGHTED.map { b ->
            val id = b.hanimId!!.toLong()
            val ex = exact[b.name to id] ?: 0
            // sameIdOtherName is the id total minus the exact matches: five sequences with the
            // bone's id, three of them carrying its name, give 3 and 2.
            BoneUsage(b.name, b.hanimId, ex, (byId[id] ?: 0) - ex)
        }
        val unknownIds = seenIds - templateIds - IGNORED_IDS
        return IfpRigReport(bones, unknownIds)
    }
}
