/*
 * The per-vertex input rows of the weight model, and the spatial blur AutoWeights may apply to its
 * output. A row holds where the vertex sits on the body (height fraction, side and forward offset
 * from the pelvis), its distance to every skin-bone segment, and the mean length of its mesh edges,
 * all lengths divided by the body height so the rows do not depend on the model's units.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.floor
import kotlin.math.sqrt

object WeightFeatures {

    /** Row width: 3 body coordinates, one distance per skin bone, the mean edge length. */
    val COUNT: Int = 3 + AutoWeights.SKIN_BONES.size + 1

    /**
     * Row-major n × COUNT features of the (welded) mesh [positions], or null when the pelvis joint
     * or a skin-bone segment is missing or the height is not positive. [up] and [lat] are unit
     * axes (character up and character left).
     */
    fun compute(
        positions: FloatArray, edges: IntArray, joints: Map<String, DoubleArray>,
        segs: Map<Int, BoneSegment>, up: DoubleArray, lat: DoubleArray, height: Double,
    ): FloatArray? {
        if (height <= 0.0) return null
        val pelvis = joints[" Pelvis"] ?: return null
        val bones = AutoWeights.SKIN_BONES.map { segs[it] ?: return null }
        val n = positions.size / 3
        val fwd = doubleArrayOf(
            lat[1] * up[2] - lat[2] * up[1], lat[2] * up[0] - lat[0] * up[2], lat[0] * up[1] - lat[1] * up[0])
        // Mean edge length per vertex; a vertex without edges keeps 0.
        val edgeSum = DoubleArray(n); val deg = IntArray(n)
        var e = 0
        while (e + 1 < edges.size) {
            val a = edges[e]; val b = edges[e + 1]; e += 2
            if (a !in 0 until n || b !in 0 until n || a == b) continue
            var s = 0.0
            for (c in 0..2) { val d = positions[a * 3 + c] - positions[b * 3 + c]; s += d * d }
            val l = sqrt(s)
            edgeSum[a] += l; edgeSum[b] += l; deg[a]++; deg[b]++
        }
        var minUp = Double.POSITIVE_INFINITY
        for (v in 0 until n) minUp = minOf(minUp, dot(positions, v, up))
        val out = FloatArray(n * COUNT)
        val p = DoubleArray(3)
        for (v in 0 until n) {
            for (c in 0..2) p[c] = positions[v * 3 + c].toDouble()
            val o = v * COUNT
            out[o] = ((dot(positions, v, up) - minUp) / height).toFloat()
            out[o + 1] = ((dot(positions, v, lat) - dot(pelvis, lat)) / height).toFloat()
            out[o + 2] = ((dot(positions, v, fwd) - dot(pelvis, fwd)) / height).toFloat()
            for (i in bones.indices) out[o + 3 + i] = (AutoWeights.distToSegment(p, bones[i]) / height).toFloat()
            out[o + COUNT - 1] = if (deg[v] == 0) 0f else (edgeSum[v] / deg[v] / height).toFloat()
        }
        return out
    }

    /**
     * Spatial context of a per-vertex distribution: each vertex takes the mean of [probs] (n × k)
     * over the vertices within [radius] of it, itself included. Vertices are bucketed on a voxel
     * grid of cell size [radius], so only the 27 cells around a vertex are searched.
     */
    fun voxelContext(positions: FloatArray, probs: FloatArray, k: Int, n: Int, radius: Double): FloatArray {
        if (radius <= 0.0) return probs.copyOf()
        fun cell(v: Int, c: Int) = floor(positions[v * 3 + c] / radius).toInt()
        val grid = HashMap<Triple<Int, Int, Int>, MutableList<Int>>()
        for (v in 0 until n) grid.getOrPut(Triple(cell(v, 0), cell(v, 1), cell(v, 2))) { ArrayList() }.add(v)
        val r2 = radius * radius
        val out = FloatArray(n * k)
        for (v in 0 until n) {
            var count = 0
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                val list = grid[Triple(cell(v, 0) + dx, cell(v, 1) + dy, cell(v, 2) + dz)] ?: continue
                for (u in list) {
                    var s = 0.0
                    for (c in 0..2) { val d = positions[u * 3 + c] - positions[v * 3 + c]; s += d * d }
                    if (s > r2) continue
                    for (i in 0 until k) out[v * k + i] += probs[u * k + i]
                    count++
                }
            }
            for (i in 0 until k) out[v * k + i] /= count
        }
        return out
    }

    private fun dot(p: FloatArray, v: Int, a: DoubleArray) = p[v * 3] * a[0] + p[v * 3 + 1] * a[1] + p[v * 3 + 2] * a[2]
    private fun dot(p: DoubleArray, a: DoubleArray) = p[0] * a[0] + p[1] * a[1] + p[2] * a[2]
}
