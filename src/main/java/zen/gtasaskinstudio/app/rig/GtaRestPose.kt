/*
 * The stock rest pose of the standard skin skeleton, indexed like GtaStandardRig.BONES. It starts
 * from a table of joint positions for a standing humanoid in T-pose (metres, x = character's right,
 * y = forward, z = up, Root at the origin at hip height) and derives every table from it once.
 * Each bone's rest frame has its x axis along the bone toward the joint named in AIM (or on along
 * the parent-to-bone line) and its z axis as close to the hint as possible: up for the shoulder
 * chains, so the elbow bends about z, and the character's right elsewhere, so knees and spine bend
 * about z as well.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stock local rest tables that PosePlayer reads: quaternions are w, x, y, z, and every local value
 * is given in the parent bone's rest frame.
 */
object GtaRestPose {

    /** Stock joint positions, three per bone in BONES order. */
    private val POS = doubleArrayOf(
        /* unnamed, Root, Pelvis */ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
        /* R/L Thigh */ 0.09, 0.0, -0.02, -0.09, 0.0, -0.02,
        /* Spine, Belly, Spine1 */ 0.0, 0.0, 0.08, 0.0, 0.1, 0.16, 0.0, 0.0, 0.25,
        /* R/L breast */ 0.09, 0.11, 0.38, -0.09, 0.11, 0.38,
        /* Neck, R/L Clavicle */ 0.0, 0.0, 0.52, 0.04, 0.0, 0.5, -0.04, 0.0, 0.5,
        /* Head, R/L Brow, Jaw */ 0.0, 0.0, 0.65, 0.035, 0.1, 0.73, -0.035, 0.1, 0.73, 0.0, 0.05, 0.62,
        /* L UpperArm .. L Finger01 */
        -0.18, 0.0, 0.49, -0.46, 0.0, 0.49, -0.71, 0.0, 0.49, -0.8, 0.0, 0.49, -0.84, 0.0, 0.49,
        /* R UpperArm .. R Finger01 */
        0.18, 0.0, 0.49, 0.46, 0.0, 0.49, 0.71, 0.0, 0.49, 0.8, 0.0, 0.49, 0.84, 0.0, 0.49,
        /* L Calf, Foot, Toe0 */ -0.1, 0.0, -0.46, -0.11, -0.02, -0.86, -0.11, 0.12, -0.96,
        /* R Calf, Foot, Toe0 */ 0.1, 0.0, -0.46, 0.11, -0.02, -0.86, 0.11, 0.12, -0.96,
    )

    /** The joint each bone's x axis aims at; -1 continues the parent-to-bone direction. */
    private val AIM = intArrayOf(
        -1, -1, 5, 30, 27, 7, -1, 10, -1, -1, 13, 22, 17, -1, -1, -1, -1,
        18, 19, 20, 21, -1, 23, 24, 25, 26, -1, 28, 29, -1, 31, 32, -1,
    )

    /** Bones whose z axis leans up (clavicles and arms); the rest lean to the right. */
    private val ARM = setOf(11, 12) + (17..26)

    /** Stance tweaks on the rest pose: bone, local axis (0 x, 1 y, 2 z), degrees. About local y
     *  a positive angle lowers an arm; about z the forearms bend forward. */
    private val STANCE = listOf(
        Triple(17, 1, 72.0), Triple(22, 1, 72.0), Triple(18, 2, -12.0), Triple(23, 2, 12.0),
    )

    private val N = GtaStandardRig.BONES.size

    /** Rest world frames, row-major 3x3 with the bone's axes as columns. */
    private val WORLD: Array<DoubleArray> = Array(N) { DoubleArray(9) }.also { w ->
        for (b in GtaStandardRig.BONES) {
            val i = b.index
            // Root and the unnamed frame keep the stock axes, as PosePlayer starts a chain there.
            if (b.parent <= 0) { w[i] = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0); continue }
            val px = doubleArrayOf(w[b.parent][0], w[b.parent][3], w[b.parent][6])
            val aim = if (AIM[i] >= 0) sub(AIM[i], i) else sub(i, b.parent)
            val x = if (norm(aim) > 1e-9) unit(aim) else px
            val hint = if (i in ARM) doubleArrayOf(0.0, 0.0, 1.0) else doubleArrayOf(1.0, 0.0, 0.0)
            val d = hint[0] * x[0] + hint[1] * x[1] + hint[2] * x[2]
            val z = unit(DoubleArray(3) { hint[it] - d * x[it] })
            val y = doubleArrayOf(z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0])
            w[i] = doubleArrayOf(x[0], y[0], z[0], x[1], y[1], z[1], x[2], y[2], z[2])
        }
    }

    /** Local rest rotation of each bone in its parent's frame (wxyz). */
    val REST_Q: Array<DoubleArray> = Array(N) { i ->
        val p = GtaStandardRig.BONES[i].parent
        if (p < 0) doubleArrayOf(1.0, 0.0, 0.0, 0.0) else quat(mulT(WORLD[p], WORLD[i]))
    }

    /** Rest offset of each bone from its parent, in the parent's frame (the caller normalises it). */
    val DIR: Array<DoubleArray> = Array(N) { i ->
        val p = GtaStandardRig.BONES[i].parent
        if (p < 0) DoubleArray(3) else {
            val d = sub(i, p); val m = WORLD[p]
            DoubleArray(3) { r -> m[r] * d[0] + m[3 + r] * d[1] + m[6 + r] * d[2] }
        }
    }

    /** Stock parent-to-bone length. */
    val STOCK_LEN: DoubleArray = DoubleArray(N) { i -> norm(DIR[i]) }

    /** The built-in standing pose: the rest pose with the arms lowered and the elbows bent a little. */
    val STANCE_Q: Array<DoubleArray> = Array(N) { REST_Q[it].copyOf() }.also { s ->
        for ((i, axis, deg) in STANCE) {
            val h = Math.toRadians(deg) / 2
            val r = DoubleArray(4); r[0] = cos(h); r[1 + axis] = sin(h)
            s[i] = mulQ(s[i], r)
        }
    }

    private fun sub(a: Int, b: Int) = DoubleArray(3) { POS[a * 3 + it] - POS[b * 3 + it] }
    private fun norm(v: DoubleArray) = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
    private fun unit(v: DoubleArray): DoubleArray { val n = norm(v); return DoubleArray(3) { v[it] / n } }

    /** aᵀ·b for row-major 3x3 rotations. */
    private fun mulT(a: DoubleArray, b: DoubleArray) = DoubleArray(9) { k ->
        val r = k / 3; val c = k % 3
        a[r] * b[c] + a[3 + r] * b[3 + c] + a[6 + r] * b[6 + c]
    }

    /** Hamilton product a·b (wxyz): b applies first, like PosePlayer's matrix product. */
    private fun mulQ(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
        a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
        a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
        a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0],
    )

    /** Rotation matrix to a unit quaternion (wxyz), the inverse of PosePlayer.matrix. */
    private fun quat(m: DoubleArray): DoubleArray {
        val t = m[0] + m[4] + m[8]
        return when {
            t > 0 -> { val s = sqrt(t + 1) * 2; doubleArrayOf(s / 4, (m[7] - m[5]) / s, (m[2] - m[6]) / s, (m[3] - m[1]) / s) }
            m[0] > m[4] && m[0] > m[8] -> { val s = sqrt(1 + m[0] - m[4] - m[8]) * 2; doubleArrayOf((m[7] - m[5]) / s, s / 4, (m[1] + m[3]) / s, (m[2] + m[6]) / s) }
            m[4] > m[8] -> { val s = sqrt(1 + m[4] - m[0] - m[8]) * 2; doubleArrayOf((m[2] - m[6]) / s, (m[1] + m[3]) / s, s / 4, (m[5] + m[7]) / s) }
            else -> { val s = sqrt(1 + m[8] - m[0] - m[4]) * 2; doubleArrayOf((m[3] - m[1]) / s, (m[2] + m[6]) / s, (m[5] + m[7]) / s, s / 4) }
        }
    }
}
