/*
 * Samples IFP animation keys at a given time and poses a fitted humanoid rig with them through
 * forward kinematics over the standard GTA bone hierarchy. pose() builds a source frame from the
 * rig's up axis and thigh positions and estimates a scale from limb lengths. It then walks the
 * bones in order, composing each bone's sampled (or rest) rotation with its parent's world
 * rotation and adding rotated offsets to the parent's position. Finally it maps the posed
 * positions into model space around the rest root joint, shifts them sideways or pins the trunk,
 * and rejects frames with non-finite or huge coordinates.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import zen.gtasaskinstudio.app.ifp.IfpAnimation
import zen.gtasaskinstudio.app.ifp.IfpKeys
import zen.gtasaskinstudio.app.ifp.IfpSequence

object PosePlayer {

    /** A one-key animation holding every weighted bone at its stance
     *  rotation (GtaRestPose.STANCE_Q). */
    fun stanceAnimation(): IfpAnimation {
        // Each weighted bone becomes a single key at time 0 with no translation track, so pose()
        // places such bones at the rig's own bone length along the rest direction; a bone without
        // hanimId gets id 0.
        val seqs = GtaStandardRig.WEIGHTED.map { b ->
            val q = GtaRestPose.STANCE_Q[b.index]
            IfpSequence(
                b.name, 3, 1, b.hanimId?.toLong() ?: 0L,
                IfpKeys(times = floatArrayOf(0f),
                        rotations = FloatArray(4) { q[it].toFloat() },
                        translations = null)
            )
        }
        return IfpAnimation("stance", seqs)
    }

    /** Clip length: the largest key time over all sequences. */
    fun duration(anim: IfpAnimation): Float =
        anim.sequences.fold(0f) { m, s ->
            val k = s.keys ?: return@fold m
            // Sequences without keys leave the maximum unchanged, and an empty key list counts as
            // 0. Taking the last time as the largest assumes times ascend; for example, tracks
            // ending at 1.2 and 0.8 give 1.2.
            maxOf(m, k.times.lastOrNull() ?: 0f)
        }

    // ── sampling ────────────────────────────────────────────────────────

    /** Slerp the bone's rotation keys at time t into [out] (wxyz,
     *  normalised, shortest path). Clamps outside the key range; a
     *  degenerate span takes the earlier key. */
    internal fun sampleRotation(k: IfpKeys, t: Float, out: DoubleArray) {
        val n = k.times.size
        // With no keys the output is the identity quaternion.
        if (n == 0) { out[0] = 1.0; out[1] = 0.0; out[2] = 0.0; out[3] = 0.0; return }
        // Example: times [0, 0.5, 1] at t = 0.7 gives i1 = 2, i0 = 1 and a = (0.7 - 0.5) / 0.5 =
        // 0.4. At t = -1, i1 = 0 takes the first key, and at t = 1, i1 = 3 takes the last key.
        val i1 = upperIndex(k.times, t)
        if (i1 <= 0) { load(k.rotations, 0, out); return }
        if (i1 >= n) { load(k.rotations, n - 1, out); return }
        val i0 = i1 - 1
        val span = k.times[i1] - k.times[i0]
        // Duplicate key times would divide by zero, so a zero-length span uses the earlier key.
        val a = if (span > 1e-6f) ((t - k.times[i0]) / span).toDouble() else 0.0
        slerp(k.rotations, i0, i1, a, out)
    }

    /** Lerp the bone's translation keys at time t into [out]. False when
     *  the bone has no translation track or no keys. Same clamp rule as
     *  rotations. */
    internal fun sampleTranslation(k: IfpKeys, t: Float, out: DoubleArray): Boolean {
        // Translations are packed three floats per key, while rotations are packed four per key.
        val tr = k.translations ?: return false
        val n = k.times.size
        if (n == 0) return false
        val i1 = upperIndex(k.times, t)
        if (i1 <= 0) { for (c in 0 until 3) out[c] = tr[c].toDouble(); return true }
        if (i1 >= n) { for (c in 0 until 3) out[c] = tr[(n - 1) * 3 + c].toDouble(); return true }
        val i0 = i1 - 1
        val span = k.times[i1] - k.times[i0]
        val a = if (span > 1e-6f) ((t - k.times[i0]) / span).toDouble() else 0.0
        for (c in 0 until 3) out[c] = tr[i0 * 3 + c] * (1 - a) + tr[i1 * 3 + c] * a
        return true
    }

    /** First index with times[idx] > t (insertion point). */
    private fun upperIndex(times: FloatArray, t: Float): Int {
        var lo = 0; var hi = times.size
        // Binary search needs ascending times; ushr halves the sum without sign trouble on
        // overflow.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (times[mid] <= t) lo = mid + 1 else hi = mid }
        return lo
    }

    /**
     * Normalising after loading means stored keys that are not unit length still yield a unit
     * quaternion.
     */
    private fun load(r: FloatArray, i: Int, out: DoubleArray) { for (c in 0 until 4) out[c] = r[i * 4 + c].toDouble(); normalize(out) }

    private fun normalize(q: DoubleArray) {
        val n = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3])
        // A near-zero quaternion becomes the identity instead of being divided by almost nothing.
        if (n < 1e-9) { q[0] = 1.0; q[1] = 0.0; q[2] = 0.0; q[3] = 0.0 } else for (c in 0 until 4) q[c] /= n
    }

    private fun slerp(r: FloatArray, i0: Int, i1: Int, a: Double, out: DoubleArray) {
        val q0 = DoubleArray(4) { r[i0 * 4 + it].toDouble() }
        val q1 = DoubleArray(4) { r[i1 * 4 + it].toDouble() }
        normalize(q0); normalize(q1)
        var dot = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3]
        // q and -q are the same rotation, so flipping q1 makes the blend take the shorter arc.
        if (dot < 0) { for (c in 0 until 4) q1[c] = -q1[c]; dot = -dot }   // shortest path
        // When the keys are nearly equal, sin(theta) is tiny and the slerp weights lose precision,
        // so a linear blend followed by normalisation is used instead.
        if (dot > 0.9995) {                                                // near-parallel → nlerp
            for (c in 0 until 4) out[c] = q0[c] + (q1[c] - q0[c]) * a
        } else {
            val theta = acos(min(1.0, dot))
            val s = sin(theta)
            val w0 = sin((1 - a) * theta) / s
            val w1 = sin(a * theta) / s
            for (c in 0 until 4) out[c] = q0[c] * w0 + q1[c] * w1
        }
        normalize(out)
    }

    // ── math (3x3 rotations row-major; wxyz quaternions) ────────────────

    internal fun matrix(q: DoubleArray): DoubleArray {
        val w = q[0]; val x = q[1]; val y = q[2]; val z = q[3]
        return doubleArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y),
        )
    }

    private fun mul(a: DoubleArray, b: DoubleArray): DoubleArray {
        val o = DoubleArray(9)
        for (r in 0 until 3) for (c in 0 until 3)
            // Entry (r, c) is row r of a times column c of b, so mul(parent, local) applies local
            // first.
            o[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c]
        return o
    }

    private fun apply(m: DoubleArray, v: DoubleArray): DoubleArray =
        doubleArrayOf(m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
                      m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
                      m[6] * v[0] + m[7] * v[1] + m[8] * v[2])

    private fun dist(a: AutoRigJoint, b: AutoRigJoint): Double =
        sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z))

    private fun unit(v: DoubleArray): DoubleArray {
        val n = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        // A zero vector comes back for near-zero input, and pose() tests for exactly that to
        // reject a degenerate lateral axis.
        return if (n < 1e-12) doubleArrayOf(0.0, 0.0, 0.0) else doubleArrayOf(v[0] / n, v[1] / n, v[2] / n)
    }

    private fun cross(a: DoubleArray, b: DoubleArray): DoubleArray =
        doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    /**
     * The shortest rotation (wxyz) turning direction [a] onto [b]: the identity when either is
     * zero, a half turn about an axis across [a] when they are opposite.
     */
    internal fun arc(a: DoubleArray, b: DoubleArray): DoubleArray {
        val u = unit(a); val w = unit(b)
        val c = u[0] * w[0] + u[1] * w[1] + u[2] * w[2]
        if (c < -0.999999) {
            val ax = unit(cross(u, if (abs(u[0]) < 0.9) doubleArrayOf(1.0, 0.0, 0.0) else doubleArrayOf(0.0, 1.0, 0.0)))
            return doubleArrayOf(0.0, ax[0], ax[1], ax[2])
        }
        val v = cross(u, w)
        return doubleArrayOf(1 + c, v[0], v[1], v[2]).also { normalize(it) }
    }

    // ── pose evaluation ─────────────────────────────────────────────────

    internal fun upVector(rest: AutoRigResult, byName: Map<String, AutoRigJoint>): DoubleArray {
        val u = when (rest.up) {
            HumanoidFitter.Up.X -> doubleArrayOf(1.0, 0.0, 0.0)
            HumanoidFitter.Up.Y -> doubleArrayOf(0.0, 1.0, 0.0)
            HumanoidFitter.Up.Z -> doubleArrayOf(0.0, 0.0, 1.0)
        }
        // Flip the axis when the head lies below the pelvis along it.
        val head = byName[" Head"]; val pelvis = byName[" Pelvis"]
        if (head != null && pelvis != null) {
            // s projects pelvis-to-head onto the axis, and a negative value means the rig stands
            // head-down along it.
            val s = u[0] * (head.x - pelvis.x) + u[1] * (head.y - pelvis.y) + u[2] * (head.z - pelvis.z)
            if (s < 0) return doubleArrayOf(-u[0], -u[1], -u[2])
        }
        return u
    }

    fun upVectorForTest(rest: AutoRigResult): DoubleArray = upVector(rest, rest.joints.associateBy { it.boneName })

    /** Median ratio of the rig's limb lengths to the stock limb lengths. */
    internal fun modelScale(byName: Map<String, AutoRigJoint>): Double {
        // Each ratio is a limb's fitted length over its stock length; bones or parents absent from
        // the rig, and zero lengths, are skipped.
        val ratios = ArrayList<Double>()
        for (i in SCALE_BONES) {
            val b = GtaStandardRig.BONES[i]
            val p = GtaStandardRig.BONES.getOrNull(b.parent) ?: continue
            val jb = byName[b.name] ?: continue
            val jp = byName[p.name] ?: continue
            val len = dist(jb, jp)
            if (len > 1e-9 && GtaRestPose.STOCK_LEN[i] > 1e-6) ratios.add(len / GtaRestPose.STOCK_LEN[i])
        }
        if (ratios.isEmpty()) return 1.0
        ratios.sort()
        // The upper middle element is taken, so ratios [0.9, 1.0, 1.1, 1.4] give 1.1, and one
        // badly placed joint cannot drag the scale far.
        return ratios[ratios.size / 2]
    }

    /**
     * Pose the authored rest sample with the animation at [time].
     * Returns null when the pose is unusable.
     *
     * @param beside true (default): the posed skeleton is shifted sideways
     *               clear of the rest pose; false: no shift, and the trunk
     *               is anchored to the rest sample.
     */
    fun pose(rest: AutoRigResult, anim: IfpAnimation, time: Float, beside: Boolean = true): PoseFrame? {
        val byName = rest.joints.associateBy { it.boneName }
        val bones = GtaStandardRig.BONES
        // Every named standard bone must exist in the rig; unnamed bones are exempt.
        if (bones.any { it.name.isNotEmpty() && byName[it.name] == null }) return null
        val lThigh = byName[" L Thigh"] ?: return null
        val rThigh = byName[" R Thigh"] ?: return null
        val rootJ = byName["Root"] ?: return null

        // source frame: up = rest up; lateral = L-R thighs made perpendicular;
        // forward = cross(lateral, up)
        val up = upVector(rest, byName)
        var lat = doubleArrayOf(lThigh.x - rThigh.x, lThigh.y - rThigh.y, lThigh.z - rThigh.z)
        val dot = lat[0] * up[0] + lat[1] * up[1] + lat[2] * up[2]
        // Removes the component of the thigh vector along up, then normalises. Example: (0.2, 0,
        // 0.1) with up (0, 0, 1) becomes (0.2, 0, 0) and then (1, 0, 0).
        lat = unit(doubleArrayOf(lat[0] - dot * up[0], lat[1] - dot * up[1], lat[2] - dot * up[2]))
        // Thighs that differ only along the up axis leave no lateral direction, so the frame
        // cannot be built.
        if (lat[0] == 0.0 && lat[1] == 0.0 && lat[2] == 0.0) return null
        val fwd = cross(lat, up)
        // columns (-lat, fwd, up)
        val toModel = doubleArrayOf(
            -lat[0], fwd[0], up[0],
            -lat[1], fwd[1], up[1],
            -lat[2], fwd[2], up[2],
        )

        val scale = modelScale(byName)
        // one sequence per bone id; a later duplicate replaces an earlier one
        val bySeq = HashMap<Long, IfpSequence>()
        for (s in anim.sequences) if (s.keys != null) bySeq[s.boneId] = s

        val n = bones.size
        val world = arrayOfNulls<DoubleArray>(n)
        val pos = arrayOfNulls<DoubleArray>(n)
        val q = DoubleArray(4); val trans = DoubleArray(3)
        var animated = 0; val missing = ArrayList<String>()

        // Index 0 is skipped. world[b.parent]!! and pos[b.parent]!! require every parent to come
        // before its children in BONES.
        for (i in 1 until n) {
            val b = bones[i]
            val seq = b.hanimId?.let { bySeq[it.toLong()] }
            val sk = seq?.keys
            if (sk != null) { sampleRotation(sk, time, q); animated++ }
            else { for (c in 0 until 4) q[c] = GtaRestPose.REST_Q[i][c]; if (b.name.isNotEmpty()) missing.add(b.name) }
            val local = matrix(q)
            // A bone with parent index 0 or less starts a chain: its world rotation is its local
            // one, and its position comes only from its scaled translation track.
            if (b.parent <= 0) {
                world[i] = local
                // root: scaled translation track, or zero when there is none
                val p = doubleArrayOf(0.0, 0.0, 0.0)
                if (sk != null && sampleTranslation(sk, time, trans))
                    for (c in 0 until 3) p[c] = trans[c] * scale
                pos[i] = p
                continue
            }
            val pw = world[b.parent]!!
            world[i] = mul(pw, local)
            // offset from the parent: the scaled translation track, or else
            // the rest direction at the rig's own bone length
            val parentName = bones[b.parent].name
            // Animation translations are in stock units, so the median scale fits them to this
            // rig.
            val localOffset = if (sk != null && sampleTranslation(sk, time, trans)) {
                doubleArrayOf(trans[0] * scale, trans[1] * scale, trans[2] * scale)
            } else {
                val len = dist(byName[b.name]!!, byName[parentName]!!)
                val dir = unit(GtaRestPose.DIR[i])
                doubleArrayOf(dir[0] * len, dir[1] * len, dir[2] * len)
            }
            // The local offset is rotated into the parent's world frame and then added to the
            // parent's position.
            val o = apply(pw, localOffset)
            val pp = pos[b.parent]!!
            pos[i] = doubleArrayOf(pp[0] + o[0], pp[1] + o[1], pp[2] + o[2])
        }

        // beside: shift sideways by 0.8 hand spans (1.0 without both hands)
        val hl = byName[" L Hand"]; val hr = byName[" R Hand"]
        // Example: hands 1.5 apart give a shift of 1.2 along lat, toward the left thigh.
        val span = if (hl != null && hr != null) dist(hl, hr) else 1.0
        val side = if (beside) span * 0.8 else 0.0
        val shift = doubleArrayOf(lat[0] * side, lat[1] * side, lat[2] * side)

        // posed positions into the model frame, relative to the root joint
        val joints = ArrayList<AutoRigJoint>()
        for (i in 1 until n) {
            val b = bones[i]; if (b.name.isEmpty()) continue
            val p = pos[i]!!
            val m = apply(toModel, p)
            // The rest root joint is the origin of the posed skeleton, and the shift moves it
            // sideways.
            joints.add(AutoRigJoint(b.name, rootJ.x + shift[0] + m[0], rootJ.y + shift[1] + m[1], rootJ.z + shift[2] + m[2]))
        }
        // degenerate guard: any non-finite or huge coordinate → unusable
        for (j in joints) if (!(abs(j.x) < 1e9 && abs(j.y) < 1e9 && abs(j.z) < 1e9)) return null
        return PoseFrame(if (!beside) anchorTrunk(rest, joints) else joints, animated, missing, shift)
    }

    /** Trunk bones that are pinned to their rest positions by [anchorTrunk]. */
    private val TRUNK = setOf(1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16)

    /** Pins the trunk bones to the rest sample; every other bone keeps its
     *  posed offset from its parent, re-attached to the anchored parent
     *  (or falls back to its rest position). */
    internal fun anchorTrunk(rest: AutoRigResult, posed: List<AutoRigJoint>): List<AutoRigJoint> {
        val restByName = rest.joints.associateBy { it.boneName }
        val posedByName = posed.associateBy { it.boneName }
        val bones = GtaStandardRig.BONES
        val out = HashMap<String, AutoRigJoint>()
        for (i in 1 until bones.size) {
            val b = bones[i]; if (b.name.isEmpty()) continue
            // If any named bone is missing from either list, the posed joints are returned
            // unchanged.
            val r = restByName[b.name] ?: return posed
            val p = posedByName[b.name] ?: return posed
            if (i in TRUNK) { out[b.name] = AutoRigJoint(b.name, r.x, r.y, r.z); continue }
            val pn = bones[b.parent].name
            // out only holds the parent when its index came first and it is named, which again
            // relies on parent-before-child order. Example: posed parent (1, 0, 0), posed child
            // (1, 0, 2) and anchored parent (0, 0, 0) give the child (0, 0, 2).
            val np = out[pn]; val pp = posedByName[pn]
            if (np == null || pp == null)
                out[b.name] = AutoRigJoint(b.name, r.x, r.y, r.z)
            else
                out[b.name] = AutoRigJoint(b.name, np.x + p.x - pp.x, np.y + p.y - pp.y, np.z + p.z - pp.z)
        }
        // The order of the posed list is kept.
        return posed.map { out[it.boneName] ?: it }
    }

    // limb bones for the scale estimate
    private val SCALE_BONES = intArrayOf(7, 10, 13, 17, 18, 22, 23, 27, 28, 30, 31)
}
