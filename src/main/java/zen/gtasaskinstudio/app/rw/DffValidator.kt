/*
 * Semantic checks on a structurally complete DffModel, run by DffParser after a successful parse.
 * Findings the viewer cannot survive are ERRORs, because ModelLoader then withholds the scene:
 * vertex indices outside the vertex pool (they go to the GPU unchanged) and NaN/Inf geometry or
 * frames. Findings that SceneBuilder already tolerates (it clamps material indices, treats bad
 * parents as roots and falls back to geometry 0 / identity for atomics) are WARNINGs, as are the
 * skin findings, since the viewer draws the bind pose and never deforms the mesh. It also
 * gathers one SkinStats per skinned geometry, counting four bone/weight slots per vertex.
 */
package zen.gtasaskinstudio.app.rw

import java.util.Locale
import kotlin.math.abs
import zen.gtasaskinstudio.app.scene.BindPose

/** DffModel → [ValidationReport] with issues (offset -1) and per-geometry skin stats. */
object DffValidator {

    /** A weighted vertex whose weight sum is further than this from 1 counts as off-sum. */
    private const val WEIGHT_SUM_TOLERANCE = 0.01f
    /** Largest bind-pose vs frame rest-pose bone gap, in model units, still taken as equal. */
    private const val REST_POSE_TOLERANCE = 0.01f

    fun validate(model: DffModel): ValidationReport {
        val issues = ArrayList<Issue>()
        val add: (Severity, IssueCode, String) -> Unit = { sev, code, detail -> issues.add(Issue(sev, code, -1, detail)) }

        checkFrames(model.frames, add)
        model.atomics.forEachIndexed { i, a ->
            if (a.frame !in model.frames.indices || a.geometry !in model.geometries.indices) {
                add(Severity.WARNING, IssueCode.ATOMIC_REF_INVALID, "atomic $i frame=${a.frame} geometry=${a.geometry}")
            }
        }
        val stats = HashMap<Int, SkinStats>()
        model.geometries.forEachIndexed { gi, g ->
            checkGeometry(gi, g, add)
            val skin = g.skin ?: return@forEachIndexed
            val s = skinStats(g.vertexCount, skin)
            stats[gi] = s
            checkSkin(model, gi, skin, s, add)
        }
        return ValidationReport(issues, stats)
    }

    private fun checkFrames(frames: List<Frame>, add: (Severity, IssueCode, String) -> Unit) {
        val n = frames.size
        // 0 = unvisited, 1 = on the current upward walk, 2 = known to reach a root.
        val state = IntArray(n)
        val bad = ArrayList<Int>()
        for (start in 0 until n) {
            val path = ArrayList<Int>()
            var c = start
            while (c in 0 until n && state[c] == 0) { state[c] = 1; path.add(c); c = frames[c].parent }
            // Reaching a frame of this same walk closes a cycle; leaving the list anywhere but -1
            // is an out-of-range parent (reported at the frame that holds it).
            if (c in 0 until n && state[c] == 1) bad.add(c)
            else if (c !in 0 until n && c != -1 && path.isNotEmpty()) bad.add(path.last())
            for (p in path) state[p] = 2
        }
        if (bad.isNotEmpty()) {
            add(Severity.WARNING, IssueCode.FRAME_PARENT_INVALID,
                bad.sorted().joinToString(", ") { "frame $it parent=${frames[it].parent}" })
        }
        val nonFinite = frames.indexOfFirst { f -> f.rotation.any { !it.isFinite() } || f.position.any { !it.isFinite() } }
        if (nonFinite >= 0) add(Severity.ERROR, IssueCode.NON_FINITE_VALUE, "frame $nonFinite")
    }

    private fun checkGeometry(gi: Int, g: Geometry, add: (Severity, IssueCode, String) -> Unit) {
        val n = g.vertexCount
        // Bin Mesh indices replace triIndices in the render index buffer, so both are checked.
        val badTri = g.triIndices.count { it !in 0 until n } + (g.binMeshes?.sumOf { m -> m.indices.count { it !in 0 until n } } ?: 0)
        if (badTri > 0) add(Severity.ERROR, IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE, "geometry $gi vertices=$n bad=$badTri")
        val m = g.materials.size
        val badMat = g.triMaterial.count { it !in 0 until m } + (g.binMeshes?.count { it.materialIndex !in 0 until m } ?: 0)
        if (badMat > 0) add(Severity.WARNING, IssueCode.MATERIAL_INDEX_OUT_OF_RANGE, "geometry $gi materials=$m bad=$badMat")
        val nonFinite = listOf("positions" to g.positions, "normals" to g.normals, "uv" to g.uv)
            .filter { (_, a) -> a != null && a.any { !it.isFinite() } }.map { it.first }
        if (nonFinite.isNotEmpty()) add(Severity.ERROR, IssueCode.NON_FINITE_VALUE, "geometry $gi " + nonFinite.joinToString(","))
    }

    private fun skinStats(vertexCount: Int, skin: Skin): SkinStats {
        var maxInfl = 0; var badIndex = 0; var badSum = 0; var unweighted = 0; var nonFinite = 0
        var minSum = Float.POSITIVE_INFINITY; var maxSum = Float.NEGATIVE_INFINITY
        val perBone = IntArray(skin.numBones)
        val seen = IntArray(4)
        for (v in 0 until vertexCount) {
            var infl = 0; var valid = 0; var sum = 0f; var vertexNonFinite = false; var vertexBadIndex = false
            for (s in 0 until 4) {
                val w = skin.weights[v * 4 + s]
                if (!w.isFinite()) { nonFinite++; vertexNonFinite = true; continue }
                sum += w
                if (w <= 0f) continue
                infl++
                val b = skin.boneIndices[v * 4 + s].toInt() and 0xFF
                if (b >= skin.numBones) { vertexBadIndex = true; continue }
                // A bone listed in two slots of one vertex still counts that vertex once.
                if ((0 until valid).none { seen[it] == b }) perBone[b]++
                seen[valid++] = b
            }
            maxInfl = maxOf(maxInfl, infl)
            if (vertexBadIndex) badIndex++
            if (infl == 0 && !vertexNonFinite) { unweighted++; continue }
            if (vertexNonFinite || abs(sum - 1f) > WEIGHT_SUM_TOLERANCE) badSum++
            if (!vertexNonFinite) { minSum = minOf(minSum, sum); maxSum = maxOf(maxSum, sum) }
        }
        if (minSum > maxSum) { minSum = 0f; maxSum = 0f }
        return SkinStats(vertexCount, skin.numBones, maxInfl, badIndex, badSum, unweighted, nonFinite,
            perBone, minSum, maxSum)
    }

    private fun checkSkin(model: DffModel, gi: Int, skin: Skin, s: SkinStats, add: (Severity, IssueCode, String) -> Unit) {
        val tag = "geometry $gi"
        if (s.badIndexVertices > 0) {
            add(Severity.WARNING, IssueCode.SKIN_BONE_INDEX_OUT_OF_RANGE, "$tag bones=${skin.numBones} vertices=${s.badIndexVertices}")
        }
        if (s.badSumVertices > 0) {
            add(Severity.WARNING, IssueCode.SKIN_WEIGHT_SUM, "$tag vertices=${s.badSumVertices}" +
                " range=${fmt(s.minWeightSum)}..${fmt(s.maxWeightSum)} nonFinite=${s.nonFiniteWeights}")
        }
        if (s.unweightedVertices > 0) {
            add(Severity.WARNING, IssueCode.SKIN_UNWEIGHTED_VERTICES, "$tag vertices=${s.unweightedVertices}")
        }
        // Same table BindPose.boneFrames reads: the first frame holding an HAnim node list.
        val table = model.frames.firstOrNull { it.hanimNodeIds.isNotEmpty() }
        when {
            table == null -> add(Severity.WARNING, IssueCode.SKIN_BONE_ORDER_UNKNOWN, tag)
            table.hanimNodeIds.size != skin.numBones -> add(Severity.WARNING, IssueCode.SKIN_BONE_COUNT_MISMATCH,
                "$tag skin=${skin.numBones} hanim=${table.hanimNodeIds.size}")
            else -> {
                val frame = model.atomics.firstOrNull { it.geometry == gi }?.frame ?: -1
                val dev = BindPose.maxRestDeviation(model, skin, BindPose.frameWorld(model, frame))
                if (dev > REST_POSE_TOLERANCE) add(Severity.INFO, IssueCode.SKIN_REST_POSE_DIFFERS, "$tag max=${fmt(dev)}")
            }
        }
    }

    private fun fmt(v: Float) = String.format(Locale.ROOT, "%.3f", v)
}
