/*
 * Moves fitted humanoid joints onto the mesh's own vertex mass, then applies anatomical
 * corrections to the legs and torso. frame() reads the flat xyz vertex array once and derives the
 * up, lateral and depth axis indices and the body height. shift() averages the vertices in a
 * window around one joint. refine() runs shift for every SPECS entry and then the knee-lateral,
 * hip, leg-prior and torso-depth passes in that order, because the hips read the refined knees and
 * torsoDepth needs the forward sign that legPrior returns. All passes after shift edit the joint
 * arrays in place inside the working map.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Refines fitted joint positions against the mesh's own vertices. Axes: up (from
 * HumanoidFitter.Up), lateral (the wider of the other two) and depth (the remaining one).
 */
object JointRefiner {

    /**
     * Window settings for shift. Any mode other than 0 takes the slab-along-lateral branch, and
     * lat is read only in mode 0.
     */
    class Spec(
        /**
         * 0: mean depth of the vertices within tau of the joint along up and within win along lateral.
         * 1: mean up and depth of the vertices within tau along lateral and within win in the (up, depth) plane.
         * tau and win are fractions of the body height.
         */
        val mode: Int,
        val tau: Double,
        val win: Double,
        /** Mode 0 only: also re-take the lateral axis from the mean. */
        val lat: Boolean = false,
    )

    /** Spec.mode values: slice along the up axis, slice along the lateral axis. */
    const val UP = 0
    const val LAT = 1

    /**
     * Joints missing from the input are skipped. Each shift starts from the caller's position
     * rather than an earlier refined result, so the order of entries does not change the outcome.
     */
    val SPECS = mapOf(
        " Spine" to Spec(UP, 0.030, 0.40),
        "Belly" to Spec(UP, 0.050, 0.40),
        "R breast" to Spec(UP, 0.080, 0.40),
        "L breast" to Spec(UP, 0.080, 0.40),
        " Neck" to Spec(UP, 0.030, 0.25),
        "Bip01 R Clavicle" to Spec(UP, 0.030, 0.25),
        "Bip01 L Clavicle" to Spec(UP, 0.030, 0.25),
        "Jaw" to Spec(UP, 0.080, 0.15, lat = true),
        " L UpperArm" to Spec(UP, 0.080, 0.040, lat = true),
        " L ForeArm" to Spec(UP, 0.080, 0.080),
        " L Hand" to Spec(UP, 0.050, 0.080),
        " L Finger" to Spec(LAT, 0.040, 0.120),
        "L Finger01" to Spec(UP, 0.080, 0.080),
        " R UpperArm" to Spec(UP, 0.080, 0.040, lat = true),
        " R ForeArm" to Spec(UP, 0.080, 0.080),
        " R Hand" to Spec(UP, 0.050, 0.040),
        " R Finger" to Spec(LAT, 0.040, 0.120),
        "R Finger01" to Spec(UP, 0.080, 0.080),
        " L Calf" to Spec(UP, 0.080, 0.40),
        " L Foot" to Spec(UP, 0.030, 0.25),
        " L Toe0" to Spec(UP, 0.010, 0.080),
        " R Calf" to Spec(UP, 0.080, 0.40),
        " R Foot" to Spec(UP, 0.030, 0.25),
        " R Toe0" to Spec(UP, 0.010, 0.080),
    )

    /** Knee: used only for its lateral axis. */
    private val KNEE_LAT = Spec(UP, 0.080, 0.05, lat = true)

    /**
     * Depth offset (back-positive; scaled by the vertical extent) applied to each torso joint
     * once the forward sign is known.
     */
    private val TORSO_BACK = mapOf(
        "Belly" to 0.040,
        " Spine" to 0.012, " Spine1" to 0.010,
        "R breast" to 0.035, "L breast" to 0.035,
        " Neck" to 0.006,
        "Bip01 R Clavicle" to 0.006, "Bip01 L Clavicle" to 0.006,
    )

    /** Shared frame: 3D points with up/lateral/depth axes and the vertical span. */
    private class Frame(
        val positions: FloatArray, val u: Int, val l: Int, val d: Int, val height: Double
    )

    /**
     * Returns null for fewer than three vertices or a flat mesh, and callers then return the
     * joints unchanged. The Up ordinal is used directly as the coordinate index.
     */
    private fun frame(positions: FloatArray, up: HumanoidFitter.Up): Frame? {
        if (positions.size < 9) return null
        val mn = DoubleArray(3) { Double.MAX_VALUE }
        val mx = DoubleArray(3) { -Double.MAX_VALUE }
        var i = 0
        while (i < positions.size) {
            for (k in 0..2) {
                val v = positions[i + k].toDouble()
                if (v < mn[k]) mn[k] = v
                if (v > mx[k]) mx[k] = v
            }
            i += 3
        }
        val u = up.ordinal
        val a1 = (u + 1) % 3
        val a2 = (u + 2) % 3
        // Lateral is the wider of the two non-up spans, and a tie goes to a1. Example: with up 1,
        // an x span of 0.6 and a z span of 0.3 give l = 0 and d = 3 - 1 - 0 = 2.
        val l = if (mx[a1] - mn[a1] >= mx[a2] - mn[a2]) a1 else a2
        val height = mx[u] - mn[u]
        if (height <= 1e-9) return null
        return Frame(positions, u, l, 3 - u - l, height)
    }

    /** Re-take one joint's free axes from the vertex mass near it. */
    fun shift(positions: FloatArray, up: HumanoidFitter.Up, p: DoubleArray, spec: Spec): DoubleArray? =
        frame(positions, up)?.let { shift(it, p, spec) }

    /**
     * The fractions become absolute distances. Example: height 1.8 with tau 0.03 and win 0.40
     * gives a 0.054 up band and a 0.72 lateral band.
     */
    private fun shift(f: Frame, p: DoubleArray, spec: Spec): DoubleArray? {
        val tau = spec.tau * f.height
        val win = spec.win * f.height
        var n = 0
        var s0 = 0.0
        var s1 = 0.0
        val positions = f.positions
        var i = 0
        while (i < positions.size) {
            val u = positions[i + f.u].toDouble()
            val l = positions[i + f.l].toDouble()
            val d = positions[i + f.d].toDouble()
            if (spec.mode == UP) {
                // Mode 0 keeps vertices in a box that is thin along up and wide along lateral. It
                // sums their depth, and their lateral value for the optional lat re-take.
                if (abs(u - p[f.u]) <= tau && abs(l - p[f.l]) <= win) {
                    n++; s0 += d; s1 += l
                }
            } else {
                // Mode 1 keeps vertices in a slab across lateral, then within a disc of radius win
                // in the (up, depth) plane.
                if (abs(l - p[f.l]) <= tau) {
                    val du = u - p[f.u]
                    val dd = d - p[f.d]
                    if (sqrt(du * du + dd * dd) <= win) {
                        n++; s0 += u; s1 += d
                    }
                }
            }
            i += 3
        }
        // With fewer than 20 vertices the average is rejected, and the caller keeps the joint as
        // it was.
        if (n < 20) return null
        // Only the free axes are overwritten on a copy, so the passed position is never modified.
        val out = p.copyOf()
        if (spec.mode == UP) {
            out[f.d] = s0 / n
            if (spec.lat) out[f.l] = s1 / n
        } else {
            out[f.u] = s0 / n
            out[f.d] = s1 / n
        }
        return out
    }

    /** All specced joints re-taken from the mesh, then the hip, leg-prior and torso-depth passes. */
    fun refine(positions: FloatArray, up: HumanoidFitter.Up, joints: Map<String, DoubleArray>): Map<String, DoubleArray> {
        // If the mesh is degenerate, the caller's own map is returned.
        val f = frame(positions, up) ?: return joints
        // This copy is shallow. Joints that shift does not replace, such as the thighs, keep the
        // caller's arrays, and the later in-place passes write into those arrays.
        val out = HashMap(joints)
        for ((name, spec) in SPECS) {
            val j = joints[name] ?: continue
            shift(f, j, spec)?.let {
                out[name] = it
            }
        }
        // Knees: only the lateral axis is taken from KNEE_LAT.
        for (name in listOf(" L Calf", " R Calf")) {
            val j = out[name] ?: continue
            // This starts from the already-refined calf. The depth that KNEE_LAT computes is
            // discarded and only the lateral value is kept.
            shift(f, j, KNEE_LAT)?.let { nj ->
                val k = j.copyOf()
                k[f.l] = nj[f.l]
                out[name] = k
            }
        }
        hipFromKnee(f, out)
        val sg = legPrior(f, out)
        // A zero sign means the forward direction is unknown, so the torso is not moved.
        if (sg != 0.0) torsoDepth(f, out, sg)
        return out
    }

    /** Places each hip laterally at its knee's distance from the knees' midpoint, less a small margin. */
    private fun hipFromKnee(f: Frame, j: HashMap<String, DoubleArray>) {
        val lc = j[" L Calf"] ?: return
        val rc = j[" R Calf"] ?: return
        val lt = j[" L Thigh"] ?: return
        val rt = j[" R Thigh"] ?: return
        val l = f.l
        val c = (lc[l] + rc[l]) / 2
        for ((thigh, calf) in listOf(lt to lc, rt to rc)) {
            // Example: height 1.8 gives a margin of 0.0216. Knees at lateral 0.15 and -0.13 give c
            // = 0.01, so the left offset is 0.1184 and the left hip lands at 0.1284.
            val off = abs(calf[l] - c) - f.height * 0.012
            if (off <= 0) continue  // knee too close to the centre: hip kept
            // The hip stays on the same side of the midpoint as its knee.
            thigh[l] = c + off * (if (calf[l] >= c) 1.0 else -1.0)
        }
    }

    /** Moves the torso joints back along depth by TORSO_BACK and Root forward, sg being the forward sign. */
    private fun torsoDepth(f: Frame, j: HashMap<String, DoubleArray>, sg: Double) {
        for ((name, back) in TORSO_BACK) {
            val p = j[name] ?: continue
            // Subtracting sg moves the joint against the forward direction. Example: Belly with
            // height 1.8 and sg 1 moves by -0.072.
            p[f.d] -= sg * back * f.height
        }
        // Root goes the other way, forward by 0.012 of the height.
        j["Root"]?.let { it[f.d] += 0.012 * sg * f.height }
    }

    /**
     * Forward sign along depth from where the toes point relative to the calves, 0 if undecided;
     * otherwise clamps each leg chain's depth offsets to the limits below.
     */
    private fun legPrior(f: Frame, j: HashMap<String, DoubleArray>): Double {
        val d = f.d
        val h = f.height
        // Sums the toe-minus-calf depth over both legs. A leg lacking either joint adds 0, so a
        // single leg can decide the sign.
        val votes = listOf("L", "R").sumOf { s -> 
            (jointAt(j, " $s Calf")?.let { calf -> jointAt(j, " $s Toe0")?.let { toe -> toe[d] - calf[d] } } ?: 0.0)
        }
        // Only an exact zero counts as undecided. In that case the legs are left unclamped.
        if (votes == 0.0) return 0.0
        val sg = if (votes > 0) 1.0 else -1.0
        for (s in listOf("L", "R")) {
            val thigh = jointAt(j, " $s Thigh") ?: continue
            val calf = jointAt(j, " $s Calf") ?: continue
            val foot = jointAt(j, " $s Foot") ?: continue
            val toe = jointAt(j, " $s Toe0") ?: continue
            // Offsets are multiplied by sg so that positive always means forward, then clamped and
            // mapped back. Each child is clamped against its parent's already-clamped depth.
            // Example: height 1.8, sg -1 and calf minus thigh 0.2 gives a forward offset of -0.2,
            // which is clamped to -0.144, so the calf ends at thigh + 0.144.
            calf[d] = thigh[d] + sg * clampTo(sg * (calf[d] - thigh[d]), h * CALF_MIN, h * CALF_MAX)
            foot[d] = calf[d] + sg * clampTo(sg * (foot[d] - calf[d]), h * FOOT_MIN, h * FOOT_MAX)
            toe[d] = foot[d] + sg * clampTo(sg * (toe[d] - foot[d]), h * TOE_MIN, h * TOE_MAX)
        }
        return sg
    }

    private fun jointAt(j: HashMap<String, DoubleArray>, n: String): DoubleArray? = j[n]
    private fun clampTo(v: Double, lo: Double, hi: Double): Double =
        if (v < lo) lo else if (v > hi) hi else v

    // Leg-chain depth offsets (parent to child, along the forward sign) as fractions of body height.
    private const val CALF_MIN = -0.08
    private const val CALF_MAX = 0.05
    /**
     * Both foot limits are negative, so the foot always ends behind its calf along the forward
     * direction.
     */
    private const val FOOT_MIN = -0.04
    private const val FOOT_MAX = -0.008
    /**
     * Both toe limits are positive, so the toe always ends ahead of its foot.
     */
    private const val TOE_MIN = 0.045
    private const val TOE_MAX = 0.085

    /**
     * The hip, leg-prior and torso-depth passes on a copy of [joints], without re-taking joints
     * from the mesh.
     */
    internal fun adjustBody(
        positions: FloatArray, up: HumanoidFitter.Up, joints: Map<String, DoubleArray>
    ): Map<String, DoubleArray> {
        val f = frame(positions, up) ?: return joints
        val out = HashMap<String, DoubleArray>()
        // Unlike refine, this deep-copies every array, so the caller's joints are never modified.
        for ((k, v) in joints) out[k] = v.copyOf()
        hipFromKnee(f, out)
        val sg = legPrior(f, out)
        if (sg != 0.0) torsoDepth(f, out, sg)
        return out
    }

    /** The leg-prior pass alone, on a copy of [joints]. */
    internal fun clampLegs(
        positions: FloatArray, up: HumanoidFitter.Up, joints: Map<String, DoubleArray>
    ): Map<String, DoubleArray> {
        val f = frame(positions, up) ?: return joints
        val out = HashMap<String, DoubleArray>()
        for ((k, v) in joints) out[k] = v.copyOf()
        // The forward sign is discarded, and the torso is left in place.
        legPrior(f, out)
        return out
    }
}
