/*
 * Measures how far a skinned model's rest-pose frames sit from the bone positions implied by its
 * skin. boneFrames pairs each bone with a frame through the HAnim node table. bonePositions
 * recovers the bone origins from the inverse bind matrices. maxRestDeviation moves those origins
 * through the atomic transform and reports the largest gap to the frame positions. frameWorld
 * composes a single frame's transform along its parent chain.
 */
package zen.gtasaskinstudio.app.scene

import kotlin.math.sqrt
import zen.gtasaskinstudio.app.rw.DffModel
import zen.gtasaskinstudio.app.rw.Skin

/**
 * Derives a skin's bind-pose bone WORLD positions from the skin's inverse
 * matrices and maps bones onto the model's HAnim frame tree, so a frame's
 * world position can be compared against the bind pose.
 */
object BindPose {

    /** A rigid world transform: x' = R · x + t. */
    class World(val rot: FloatArray, val pos: FloatArray) {
        /** Transforms the point (x, y, z) into [out] at [o]. */
        fun point(x: Float, y: Float, z: Float, out: FloatArray, o: Int) {
            // rot holds three rows, each giving where one axis maps, so the result is x times row
            // 0 plus y times row 1 plus z times row 2, plus pos.
            out[o] = rot[0] * x + rot[3] * y + rot[6] * z + pos[0]
            out[o + 1] = rot[1] * x + rot[4] * y + rot[7] * z + pos[1]
            out[o + 2] = rot[2] * x + rot[5] * y + rot[8] * z + pos[2]
        }
    }

    /**
     * The getter builds new arrays on every read, so mutating one returned identity never affects
     * another.
     */
    val IDENTITY: World
        get() = World(
            floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f),
            floatArrayOf(0f, 0f, 0f),
        )

    /**
     * Rest-pose frame index for each bone of the skin (-1 when no frame carries
     * the bone's HAnim node id), or null when no frame holds an HAnim node table
     * or its size differs from the skin's bone count.
     */
    fun boneFrames(model: DffModel, skin: Skin): IntArray? {
        val table = model.frames.firstOrNull { it.hanimNodeIds.isNotEmpty() } ?: return null
        // A table whose length differs from numBones cannot be indexed per bone, so the whole
        // mapping is abandoned.
        if (table.hanimNodeIds.size != skin.numBones) return null
        val byId = HashMap<Int, Int>()
        for (f in model.frames) {
            val id = f.boneId ?: continue
            byId.putIfAbsent(id, f.index) // first frame with an id wins
        }
        // For example, hanimNodeIds [5, 9] with only frame 3 carrying boneId 5 gives [3, -1].
        return IntArray(skin.numBones) { byId[table.hanimNodeIds[it]] ?: -1 }
    }

    /** Per-bone WORLD bind-pose positions (x, y, z per bone). */
    fun bonePositions(skin: Skin): FloatArray {
        val im = skin.inverseMatrices
        val out = FloatArray(skin.numBones * 3)
        for (b in 0 until skin.numBones) {
            val o = b * 16
            val tx = im[o + 12]; val ty = im[o + 13]; val tz = im[o + 14]
            for (c in 0..2) {
                // Each matrix spans 16 floats with its translation at offsets 12 to 14. Taking the
                // 3x3 part as a pure rotation, the origin is minus row c dotted with t; for
                // example, an identity rotation with t = (0, -2, 0) gives (0, 2, 0).
                out[b * 3 + c] = -(im[c * 4 + o] * tx + im[c * 4 + o + 1] * ty + im[c * 4 + o + 2] * tz)
            }
        }
        return out
    }

    /** The rest-pose world transform of the frame at [index], or identity when out of range. */
    fun frameWorld(model: DffModel, index: Int): World {
        if (index !in model.frames.indices) return IDENTITY
        // Build bottom-up along the parent chain, then fold top-down.
        val chain = ArrayList<Int>()
        var c = index
        // The walk stops at an out-of-range parent such as -1, or at a frame already in the chain,
        // so a parent cycle cannot loop forever.
        while (c in model.frames.indices && chain.size <= model.frames.size && c !in chain) {
            chain.add(c)
            c = model.frames[c].parent
        }
        var w = IDENTITY
        for (i in chain.asReversed()) {
            val local = model.frames[i].rotation
            val lp = model.frames[i].position
            val nr = FloatArray(9)
            for (r in 0..2) for (k in 0..2) {
                // This is local times the parent rotation in row-vector order, and point then
                // carries the local position into the parent's space, so folding from the root
                // outward yields the frame's world transform.
                nr[r * 3 + k] = local[r * 3] * w.rot[k] + local[r * 3 + 1] * w.rot[3 + k] + local[r * 3 + 2] * w.rot[6 + k]
            }
            val np = FloatArray(3)
            w.point(lp[0], lp[1], lp[2], np, 0)
            w = World(nr, np)
        }
        return w
    }

    /** Worst rest-pose distance between the model's bone frames and the skin's
     *  bind-derived bone positions. */
    fun maxRestDeviation(model: DffModel, skin: Skin, atomic: World): Float {
        // Without a bone-to-frame mapping there is nothing to compare, so the deviation is
        // reported as zero.
        val boneFrames = boneFrames(model, skin) ?: return 0f
        val bind = bonePositions(skin)
        val framePos = SceneBuilder.frameWorldPositions(model.frames)
        val p = FloatArray(3)
        var worst = 0f
        for (b in boneFrames.indices) {
            val f = boneFrames[b]
            // Bones with no matching frame are skipped and never count toward the worst distance.
            if (f < 0) continue
            atomic.point(bind[b * 3], bind[b * 3 + 1], bind[b * 3 + 2], p, 0)
            var d2 = 0f
            for (k in 0..2) { val d = p[k] - framePos[f * 3 + k]; d2 += d * d }
            val d = sqrt(d2)
            if (d > worst) worst = d
        }
        return worst
    }
}
