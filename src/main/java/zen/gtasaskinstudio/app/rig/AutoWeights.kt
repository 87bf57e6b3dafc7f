/*
 * Builds per-vertex skinning weights for an arbitrary mesh from auto-rigged joint positions.
 * compute can first weld coincident vertices. computeCore then measures mesh height along the
 * rig's up vector, turns joints into bone segments through segments, scores each vertex against
 * every skin bone by inverse distance, and smooths that map over mesh edges. If a weight model
 * with matching input and output sizes is available, its prediction is blurred, smoothed and mixed
 * with the heuristic map. topFour keeps the four strongest bones per vertex, and compute copies
 * welded results back onto the original duplicates.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * AUTO-WEIGHTS — computes a per-vertex top-4 bone-weight map for an arbitrary mesh from the
 * auto-rigged joints, so the mesh animates under the standard pose engine.
 *
 * PIPELINE: auto-rig joints → bone segments → a geometric inverse-distance blend (side
 * penalty against left/right mix-ups, per-bone radius scaling) smoothed over the mesh edges.
 * When a weight model is available its prediction is optionally blurred, smoothed and
 * blended with that heuristic map; otherwise the heuristic map is used alone.
 */
object AutoWeights {

    /** Per-bone character thickness (natural radius). */
    val DEFAULT_RADIUS: Map<Int, Double> = mapOf(
        2 to 0.062, 5 to 0.062, 7 to 0.090, 10 to 0.040, 13 to 0.080,
        11 to 0.030, 12 to 0.030, 17 to 0.030, 18 to 0.023, 19 to 0.020,
        20 to 0.015, 22 to 0.030, 23 to 0.023, 24 to 0.020, 25 to 0.015,
        3 to 0.045, 4 to 0.045, 27 to 0.034, 28 to 0.047, 29 to 0.020,
        30 to 0.034, 31 to 0.047, 32 to 0.020,
    )

    /** The skin bones weighted by the pipeline, in vertex-group order. */
    val SKIN_BONES: IntArray =
        intArrayOf(2, 5, 7, 10, 13, 11, 12, 17, 18, 19, 20, 22, 23, 24, 25, 3, 4, 27, 28, 29, 30, 31, 32)

    /** Thick-bone / auxiliary-template → skin-bone retarget. */
    fun mainBone(templateIndex: Int): Int = when (templateIndex) {
        // Auxiliary template indices fold onto the skin bone they share weights with: 8 and 9 both
        // return 7, and 21 returns 20. Any index not listed, including every SKIN_BONES entry,
        // comes back unchanged.
        1 -> 2; 6 -> 5; 8, 9 -> 7; 14, 15, 16 -> 13; 21 -> 20; 26 -> 25
        else -> templateIndex
    }

    /**
     * These bones get their segments from left-side joints in segments. The heuristic inflates
     * their distance for vertices clearly on the character's right.
     */
    private val LEFT: Set<Int> = setOf(4, 27, 28, 29, 12, 17, 18, 19, 20)
    /**
     * Mirror of LEFT: these bones are built from right-side joints and are penalized for vertices
     * clearly on the left.
     */
    private val RIGHT: Set<Int> = setOf(3, 30, 31, 32, 11, 22, 23, 24, 25)

    // ── Vector helpers (DoubleArray(3) = x,y,z) ──
    private fun sub(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])
    private fun add(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] + b[0], a[1] + b[1], a[2] + b[2])
    private fun mul(a: DoubleArray, k: Double) = doubleArrayOf(a[0] * k, a[1] * k, a[2] * k)
    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    private fun len(a: DoubleArray) = sqrt(dot(a, a))
    private fun unit(a: DoubleArray): DoubleArray {
        val l = len(a)
        // A near-zero vector yields the zero vector instead of dividing by zero. A zero lateral
        // axis then puts every vertex at side 0, so no side penalty applies.
        return if (l < 1e-12) doubleArrayOf(0.0, 0.0, 0.0) else mul(a, 1.0 / l)
    }

    private fun joint(byName: Map<String, DoubleArray>, name: String) = byName[name]

    /**
     * Engine-convention bone head/tail positions from the auto-rigged joints. Spine/neck/arm
     * bones run joint→joint; head, finger and toe bones extend past their last joint.
     * Returns null if any required joint is missing.
     */
    fun segments(joints: Map<String, DoubleArray>, height: Double, options: Options = Options()): Map<Int, BoneSegment>? {
        fun j(n: String) = joint(joints, n)
        // Each joint is looked up by its exact name string. The first missing one makes the
        // function return null, which every caller treats as an unusable rig.
        val pelvis = j(" Pelvis") ?: return null; val spine = j(" Spine") ?: return null; val spine1 = j(" Spine1") ?: return null
        val neck = j(" Neck") ?: return null; val head = j(" Head") ?: return null
        j("Bip01 L Clavicle") ?: return null
        j("Bip01 R Clavicle") ?: return null
        val lUp = j(" L UpperArm") ?: return null; val rUp = j(" R UpperArm") ?: return null
        val lFore = j(" L ForeArm") ?: return null; val rFore = j(" R ForeArm") ?: return null
        val lHand = j(" L Hand") ?: return null; val rHand = j(" R Hand") ?: return null
        val lFing = j(" L Finger") ?: return null; val rFing = j(" R Finger") ?: return null
        val lFing1 = j("L Finger01") ?: return null; val rFing1 = j("R Finger01") ?: return null
        val lThigh = j(" L Thigh") ?: return null; val rThigh = j(" R Thigh") ?: return null
        val lCalf = j(" L Calf") ?: return null; val rCalf = j(" R Calf") ?: return null
        val lFoot = j(" L Foot") ?: return null; val rFoot = j(" R Foot") ?: return null
        val lToe = j(" L Toe0") ?: return null; val rToe = j(" R Toe0") ?: return null

        // This is the normalized pelvis-to-Spine1 direction. It is used only to hang the bone 2
        // tail below the pelvis.
        val torso = unit(sub(spine1, pelvis))   // head-tail axis of pelvis/spine/spine1
        val seg = HashMap<Int, BoneSegment>()

        // The tail sits pelvisDrop × height below the pelvis along the torso axis. For a mesh 1.8
        // tall that is 0.03 × 1.8 = 0.054 units.
        seg[2] = BoneSegment(pelvis, sub(pelvis, mul(torso, options.pelvisDrop * height)))
        seg[5] = BoneSegment(spine, spine1)
        seg[7] = BoneSegment(spine1, neck)
        seg[10] = BoneSegment(neck, head)
        // Bone 13 continues the neck→head direction for 7% of height, so vertices at the top of
        // the head have a segment close to them.
        seg[13] = BoneSegment(head, add(head, mul(unit(sub(head, neck)), 0.07 * height)))  // up past head
        // Bones 11 and 12 run from the neck to each upper arm, so shoulder vertices measure their
        // distance to them.
        seg[11] = BoneSegment(neck, rUp)
        seg[12] = BoneSegment(neck, lUp)
        seg[17] = BoneSegment(lUp, lFore)
        seg[18] = BoneSegment(lFore, lHand)
        seg[19] = BoneSegment(lHand, lFing)
        // Finger-tip bones run past Finger01 by 2% of height along the Finger→Finger01 direction.
        seg[20] = BoneSegment(lFing, add(lFing1, mul(unit(sub(lFing1, lFing)), 0.02 * height)))
        seg[22] = BoneSegment(rUp, rFore)
        seg[23] = BoneSegment(rFore, rHand)
        seg[24] = BoneSegment(rHand, rFing)
        seg[25] = BoneSegment(rFing, add(rFing1, mul(unit(sub(rFing1, rFing)), 0.02 * height)))
        // Legs start the thigh bone partway up (thigh_start) so the hip region blends.
        val ts = options.thighStart
        // Bone 4 starts thighStart of the way from thigh to calf. With 0.2, the first fifth of the
        // hip-to-knee span is left to the pelvis and its neighbouring bones.
        seg[4] = BoneSegment(add(lThigh, mul(sub(lCalf, lThigh), ts)), lCalf)
        seg[27] = BoneSegment(lCalf, lFoot)
        seg[28] = BoneSegment(lFoot, lToe)
        // Toe bones extend 3% of height beyond the toe joint along the foot→toe direction.
        seg[29] = BoneSegment(lToe, add(lToe, mul(unit(sub(lToe, lFoot)), 0.03 * height)))  // toe tip
        seg[3] = BoneSegment(add(rThigh, mul(sub(rCalf, rThigh), ts)), rCalf)
        seg[30] = BoneSegment(rCalf, rFoot)
        seg[31] = BoneSegment(rFoot, rToe)
        seg[32] = BoneSegment(rToe, add(rToe, mul(unit(sub(rToe, rFoot)), 0.03 * height)))
        return seg
    }

    /** Exact 3D distance from a point to a segment. */
    internal fun distToSegment(p: DoubleArray, s: BoneSegment): Double {
        val ab = sub(s.b, s.a)
        val l2 = dot(ab, ab)
        // t is the projection of p onto the segment, as a fraction of the segment's length. It is
        // clamped to [0,1], so points beyond an end measure to that end. A zero-length segment
        // uses t = 0, which gives the distance to its head.
        val t = if (l2 < 1e-18) 0.0 else max(0.0, min(1.0, dot(sub(p, s.a), ab) / l2))
        val dx = p[0] - (s.a[0] + ab[0] * t)
        val dy = p[1] - (s.a[1] + ab[1] * t)
        val dz = p[2] - (s.a[2] + ab[2] * t)
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** A welded copy of a mesh: `rep[v]` = welded-vertex rep index for original vertex v. */
    class Welded(val rep: IntArray, val count: Int, val positions: FloatArray, val edges: IntArray)

    /**
     * Weld coincident vertices (face-corner vertices split at UV seams / normal hard-edges
     * share a position but not an index) into one, so the welded mesh reflects the true
     * topology. Positions are bucketed on a grid of 1e-5 of the coordinate range; edges
     * collapsed onto a single vertex are dropped. Returns the input unchanged when no
     * vertices merge.
     */
    fun weld(positions: FloatArray, edges: IntArray): Welded {
        val n = positions.size / 3
        var mn = Float.POSITIVE_INFINITY; var mx = Float.NEGATIVE_INFINITY
        for (x in positions) { if (x < mn) mn = x; if (x > mx) mx = x }
        /**
         * A grid cell is 1e-5 of the span between the smallest and largest coordinate over all
         * axes; a span of 2.0 gives cells 2e-5 wide. The 1e-9 floor keeps a flat or empty input
         * from dividing by zero.
         */
        val q = 1.0 / (max((mx - mn).toDouble(), 1e-9) * 1e-5)
        val rep = IntArray(n)
        val map = HashMap<Triple<Long, Long, Long>, Int>()
        var m = 0
        for (v in 0 until n) {
            // Vertices whose rounded grid coordinates match share one key and so one
            // representative index. Representatives are numbered in first-seen order.
            val key = Triple(
                Math.round(positions[v * 3] * q), Math.round(positions[v * 3 + 1] * q),
                Math.round(positions[v * 3 + 2] * q))
            val hit = map[key]
            if (hit != null) rep[v] = hit else { map[key] = m; rep[v] = m; m++ }
        }
        /**
         * When nothing merges, the original arrays are returned as they are and rep is the
         * identity.
         */
        if (m == n) return Welded(rep, n, positions, edges)
        val cp = FloatArray(m * 3)
        for (v in 0 until n) {
            val c = rep[v]
            // Every vertex writes its position into its representative's slot, so the last
            // duplicate in index order wins. Duplicates round to the same cell, so they differ by
            // about one cell at most.
            cp[c * 3] = positions[v * 3]; cp[c * 3 + 1] = positions[v * 3 + 1]; cp[c * 3 + 2] = positions[v * 3 + 2]
        }
        val ce = ArrayList<Int>(edges.size)
        var e = 0
        /**
         * Edges are read in pairs, and a trailing odd index is ignored. Edges whose two ends weld
         * together are dropped; repeated edges are kept.
         */
        while (e + 1 < edges.size) {
            val a = rep[edges[e]]; val b = rep[edges[e + 1]]
            if (a != b) { ce.add(a); ce.add(b) }
            e += 2
        }
        return Welded(rep, m, cp, ce.toIntArray())
    }

    /** Per-vertex model input features for a welded mesh, or null if the rig or mesh is unusable. */
    fun features(welded: Welded, rig: AutoRigResult, options: Options = Options()): FloatArray? {
        val positions = welded.positions
        val n = positions.size / 3
        // Null comes back for fewer than three vertices, for a mesh with no extent along up, or
        // for missing joints.
        if (n < 3) return null

        val joints: Map<String, DoubleArray> = rig.joints.associate { it.boneName to doubleArrayOf(it.x, it.y, it.z) }
        val byName = rig.joints.associateBy { it.boneName }
        val up = PosePlayer.upVector(rig, byName)

        var minUp = Double.POSITIVE_INFINITY; var maxUp = Double.NEGATIVE_INFINITY
        for (v in 0 until n) {
            // Height is the span of vertex projections onto the up vector, so it measures the
            // mesh, not the joints. Every height-scaled length downstream uses it.
            val h = positions[v * 3] * up[0] + positions[v * 3 + 1] * up[1] + positions[v * 3 + 2] * up[2]
            if (h < minUp) minUp = h
            if (h > maxUp) maxUp = h
        }
        val height = maxUp - minUp
        if (height < 1e-9) return null

        val segs = segments(joints, height, options) ?: return null
        val lat = lateral(joints, up) ?: return null
        // The same segments, up vector and lateral axis as in computeCore are used, so these
        // features match what the model receives during compute.
        return WeightFeatures.compute(positions, welded.edges, joints, segs, up, lat, height)
    }

    class Options(
        val power: Double = 6.0,        // inverse-distance exponent
        val cutoff: Double = 1.5,       // keep bones within this × nearest
        val sidePenalty: Double = 2.5,  // left-limb bones' distance × this where they're on the right (and vice versa)
        val smoothIterations: Int = 2,  // neighbor smoothing passes
        val smoothLambda: Double = 0.5,
        val radiusPower: Double = 0.7,  // 0=off; bone distance ÷ radius^p
        val thighStart: Double = 0.2,   // thigh bone start along hip→knee (blends with pelvis)
        val pelvisDrop: Double = 0.03,  // pelvis tail drop along torso (× skeleton height)
        val radius: Map<Int, Double> = AutoWeights.DEFAULT_RADIUS,
        val weld: Boolean = true,       // fold coincident duplicate vertices before prediction (topology fix)
        // weight model (null/absent → heuristic only)
        val useModel: Boolean = true,       // apply the weight model
        val modelSmoothIterations: Int = 16, // neighbor smoothing on the model map (0 = raw)
        val modelBlur: Double = 0.0,        // spatial-context blend radius (× skeleton HEIGHT; 0 = off)
        val modelBlurMix: Double = 1.0,     // 1 = pure blur, <1 = softened blur
        val heuristicMix: Double = 0.35,    // blend the heuristic map in as a safety net
        val model: WeightModel? = null,     // caller-supplied net (else WeightModel.DEFAULT)
    )

    // ── Core ──

    /** Flat (x,y,z) vertex positions + (i,j) edge index pairs → per-vertex top-4 weight map. */
    fun compute(positions: FloatArray, edges: IntArray, rig: AutoRigResult, options: Options = Options()): AutoWeightResult? {
        if (positions.size / 3 < 3) return null
        if (!options.weld) return computeCore(positions, edges, rig, options)
        // Fold coincident duplicate vertices (UV/hard-edge splits) into one: the feature
        // encoder, smoothing, and blur then all operate on the welded topology, and the
        // result is broadcast back so every duplicate carries its shared vertex's weights.
        val w = weld(positions, edges)
        /**
         * If welding merged nothing, the input is processed directly instead of through an
         * identical copy.
         */
        if (w.count == positions.size / 3) return computeCore(positions, edges, rig, options)
        /**
         * Weights are computed on the welded mesh. Each original vertex then copies all four slots
         * of its representative; two seam copies mapped to representative 7 both receive entries
         * 28 to 31.
         */
        val r = computeCore(w.positions, w.edges, rig, options) ?: return null
        val n = positions.size / 3
        val bones = IntArray(n * 4); val weights = FloatArray(n * 4)
        for (v in 0 until n) {
            val c = w.rep[v]
            for (s in 0 until 4) { bones[v * 4 + s] = r.bones[c * 4 + s]; weights[v * 4 + s] = r.weights[c * 4 + s] }
        }
        return AutoWeightResult(n, bones, weights, r.height)
    }

    private fun computeCore(positions: FloatArray, edges: IntArray, rig: AutoRigResult, options: Options): AutoWeightResult? {
        val n = positions.size / 3
        if (n < 3) return null

        val joints: Map<String, DoubleArray> = rig.joints.associate { it.boneName to doubleArrayOf(it.x, it.y, it.z) }
        val byName = rig.joints.associateBy { it.boneName }
        val up = PosePlayer.upVector(rig, byName)

        var minUp = Double.POSITIVE_INFINITY; var maxUp = Double.NEGATIVE_INFINITY
        for (v in 0 until n) {
            val h = positions[v * 3] * up[0] + positions[v * 3 + 1] * up[1] + positions[v * 3 + 2] * up[2]
            if (h < minUp) minUp = h
            if (h > maxUp) maxUp = h
        }
        val height = maxUp - minUp
        if (height < 1e-9) return null

        val segs = segments(joints, height, options) ?: return null

        // These !! lookups cannot fail, because segments already returned null for a rig that
        // lacks these joints.
        val lThigh = joints[" L Thigh"]!!
        val rThigh = joints[" R Thigh"]!!
        val thighSpan = sub(lThigh, rThigh)                       // character-left axis
        val along = dot(thighSpan, up)
        // The thigh-to-thigh vector has its up component removed and is normalized, giving a
        // horizontal character-left axis. This is the same result lateral() computes.
        val lat = unit(sub(thighSpan, mul(up, along)))
        val center = joints[" Pelvis"]!!
        // Vertices within 3% of height of the pelvis, on either side, get no side penalty, so the
        // midline is not pushed toward one side.
        val margin = 0.03 * height

        val k = SKIN_BONES.size
        val net = if (!options.useModel) null else (options.model ?: WeightModel.DEFAULT)
        // The model is used only when its input width equals the feature count and it outputs one
        // value per skin bone. Otherwise the heuristic map is the final map.
        val netOk = net != null && net.inputs == WeightFeatures.COUNT && net.outputs == k
        val dense = FloatArray(n * k)            // heuristic map

        val eps = 0.01 * height
        // heuristic map (cheap; always computed — used directly if no net, blended in otherwise)
        run {
            val d = DoubleArray(k)
            val p = DoubleArray(3)
            for (v in 0 until n) {
                p[0] = positions[v * 3].toDouble(); p[1] = positions[v * 3 + 1].toDouble(); p[2] = positions[v * 3 + 2].toDouble()
                // This is the signed offset of the vertex from the pelvis along the left axis:
                // positive on the character's left, negative on the right.
                val side = (p[0] - center[0]) * lat[0] + (p[1] - center[1]) * lat[1] + (p[2] - center[2]) * lat[2]
                var dmin = Double.POSITIVE_INFINITY
                for (i in 0 until k) {
                    val b = SKIN_BONES[i]
                    var dist = distToSegment(p, segs[b]!!)
                    // A left bone seen from a vertex beyond the right-side margin has its distance
                    // multiplied by sidePenalty (2.5 by default). This stops a left limb that lies
                    // close to the right hip from winning there.
                    if (b in LEFT && side < -margin) dist *= options.sidePenalty
                    if (b in RIGHT && side > margin) dist *= options.sidePenalty
                    // Dividing by radius^radiusPower lets thick bones reach farther. With power
                    // 0.7, radius 0.09 divides by about 0.185 (distance ×5.4), while radius 0.03
                    // divides by about 0.086 (×11.6). Bones missing from the map use radius 0.05.
                    if (options.radiusPower != 0.0) dist /= (options.radius[b] ?: 0.05).pow(options.radiusPower)
                    d[i] = dist
                    if (dist < dmin) dmin = dist
                }
                var sum = 0.0
                // Only bones within cutoff × the nearest scaled distance, plus eps, contribute.
                // With nearest 0.4 and cutoff 1.5, bones up to 0.6 + eps are kept. The nearest
                // bone always passes.
                val limit = options.cutoff * dmin + eps
                for (i in 0 until k) {
                    if (d[i] <= limit) {
                        // With the default power 6, a bone twice as far away gets about 1/64 of
                        // the weight. eps keeps a vertex lying on a segment from dividing by zero.
                        val w = 1.0 / (d[i] + eps).pow(options.power)
                        dense[v * k + i] = w.toFloat(); sum += w
                    }
                }
                // The kept weights are normalized to sum to 1 for each vertex; all other bones
                // stay at 0.
                if (sum > 0.0) for (i in 0 until k) dense[v * k + i] = (dense[v * k + i] / sum).toFloat()
            }
        }
        // Smoothing runs before any blending, so the heuristic safety-net map is already smoothed
        // when mixed in.
        smooth(dense, k, n, edges, options)

        // weight model prediction (optional blur → smoothing → heuristic safety-net blend)
        if (netOk) {
            // If lateral finds no thigh joint, the heuristic result is returned instead of
            // failing.
            val f = WeightFeatures.compute(positions, edges, joints, segs, up, lateral(joints, up) ?: return topFour(dense, k, n, height), height)
            if (f != null) {
                // netOk guarantees that net is non-null here. probs is indexed per vertex and bone
                // exactly like dense, since the blend and topFour read both with the same index.
                val probs = net!!.predict(f, n)
                if (options.modelBlur > 0.0) {
                    val blurred = WeightFeatures.voxelContext(positions, probs, k, n, options.modelBlur * height)
                    val mix = options.modelBlurMix.toFloat()
                    // A modelBlurMix of 1 replaces each value with its blurred value; 0.5 averages
                    // the raw and blurred values.
                    for (i in probs.indices) probs[i] = (1 - mix) * probs[i] + blurred[i] * mix
                }
                // A fresh Options carries only the model's smoothing count and the shared lambda,
                // because smooth reads nothing else.
                smooth(probs, k, n, edges, Options(smoothIterations = options.modelSmoothIterations, smoothLambda = options.smoothLambda))
                val h = options.heuristicMix.toFloat()
                // With heuristicMix 0.35, each value becomes 65% model and 35% heuristic.
                for (i in probs.indices) probs[i] = (1 - h) * probs[i] + h * dense[i]
                return topFour(probs, k, n, height)
            }
        }
        return topFour(dense, k, n, height)
    }

    private fun lateral(joints: Map<String, DoubleArray>, up: DoubleArray): DoubleArray? {
        val l = joints[" L Thigh"] ?: return null
        val r = joints[" R Thigh"] ?: return null
        val d = sub(l, r)
        return unit(sub(d, mul(up, dot(d, up))))
    }

    private fun topFour(dense: FloatArray, k: Int, n: Int, height: Double): AutoWeightResult {
        // ── Top-4 + normalize ──
        val bones = IntArray(n * 4)
        val weights = FloatArray(n * 4)
        val order = IntArray(k)
        for (v in 0 until n) {
            for (i in 0 until k) order[i] = i
            var total = 0f
            // This is a partial selection sort: each of the four slots swaps in the largest
            // remaining score. Ties keep the lower bone index, because only a strictly greater
            // value replaces best.
            for (s in 0 until 4) {
                var best = s
                for (i in s + 1 until k) if (dense[v * k + order[i]] > dense[v * k + order[best]]) best = i
                run { val t = order[s]; order[s] = order[best]; order[best] = t }
                val w = dense[v * k + order[s]]
                // Scores at or below 1e-4 leave the slot as bone 0 with weight 0.
                if (w > 1e-4f) { bones[v * 4 + s] = SKIN_BONES[order[s]]; weights[v * 4 + s] = w; total += w }
            }
            // The surviving weights are rescaled to sum to 1. A vertex with no surviving weight
            // gets the first skin bone at full weight, so every vertex stays bound.
            if (total > 0f) for (s in 0 until 4) weights[v * 4 + s] /= total
            else { bones[v * 4] = SKIN_BONES[0]; weights[v * 4] = 1f }
        }
        return AutoWeightResult(n, bones, weights, height)
    }

    /** Blend each vertex's per-bone distribution toward its mesh-neighbours' average. */
    private fun smooth(dense: FloatArray, k: Int, n: Int, edges: IntArray, o: Options) {
        // Nothing happens with zero iterations or when there is no complete edge.
        if (o.smoothIterations <= 0 || edges.size < 2) return
        val deg = IntArray(n)
        var m = 0
        // Degree counts every valid edge entry, so an edge listed twice (as edgesFromTriangles
        // does for shared edges) counts twice in both the sum and the divisor. Out-of-range pairs
        // and self-loop pairs are skipped.
        while (m + 1 < edges.size) { val a = edges[m]; val b = edges[m + 1]; if (a in 0 until n && b in 0 until n && a != b) { deg[a]++; deg[b]++ }; m += 2 }
        // One accumulator buffer reused across all smoothing iterations.
        val acc = FloatArray(n * k)
        val lambda = o.smoothLambda.toFloat()
        for (pass in 0 until o.smoothIterations) {
            acc.fill(0f)
            var e = 0
            while (e + 1 < edges.size) {
                val a = edges[e]; val b = edges[e + 1]; e += 2
                // Neighbour sums are collected for all vertices before any vertex is updated, so
                // each pass reads the previous pass's map.
                if (a in 0 until n && b in 0 until n && a != b) for (i in 0 until k) { acc[a * k + i] += dense[b * k + i]; acc[b * k + i] += dense[a * k + i] }
            }
            for (v in 0 until n) {
                if (deg[v] == 0) continue
                val inv = 1f / deg[v]
                // The new value is (1 − λ)·own + λ·neighbour mean; with λ 0.5, a vertex at 1.0
                // whose two neighbours are 0 becomes 0.5. Each result mixes distributions, so a
                // row summing to 1 still does. Isolated vertices stay unchanged.
                for (i in 0 until k) dense[v * k + i] = (1 - lambda) * dense[v * k + i] + acc[v * k + i] * lambda * inv
            }
        }
    }

    /** Derive undirected mesh edges (as index pairs) from a triangle list. */
    fun edgesFromTriangles(tri: IntArray): IntArray {
        // Each triangle emits its three edges as six indices, so an edge shared by two triangles
        // appears twice. Trailing indices short of a full triangle are dropped.
        val t = tri.size / 3
        val out = IntArray(t * 6)
        for (i in 0 until t) {
            val a = tri[i * 3]; val b = tri[i * 3 + 1]; val c = tri[i * 3 + 2]
            out[i * 6] = a; out[i * 6 + 1] = b
            out[i * 6 + 2] = b; out[i * 6 + 3] = c
            out[i * 6 + 4] = c; out[i * 6 + 5] = a
        }
        return out
    }
}
