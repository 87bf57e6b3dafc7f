/*
 * Turns a bare vertex cloud into approximate world positions for the standard rig's joints.
 * detectUp picks the tallest axis, and detectMirror and estimate take that axis as input. All
 * three recompute the axis-aligned bounding box on their own and share no state. The lateral axis
 * is the wider of the two non-up axes, and depth is the remaining one. estimate first places every
 * named bone from the proportion table, then overwrites arm and leg joints on each side where
 * enough extreme vertices act as a driver. Every joint sits at the depth centre.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.abs

/**
 * Estimates where the rig joints are from a mesh's overall proportions, using human
 * anatomy ratios relative to the mesh's bounding box. Arms and legs are refined from
 * the mesh's lateral extremes when enough vertices are found there.
 *
 * The up axis and left/right handedness are detected separately ([detectUp],
 * [detectMirror]); the joint positions themselves are approximate.
 */
object HumanoidFitter {

    /** Normalized human proportions: h = height as a fraction of mesh height,
     * lat = lateral offset as a fraction of the mesh's horizontal half-width
     * (positive = left, negative = right). */
    private class Prop(val h: Double, val lat: Double)

    /**
     * Keys must equal GtaStandardRig bone names, leading spaces included, or estimate skips that
     * bone. For example, " L Hand" on a mesh 1.8 tall, with a minimum height of 0, a half-width of
     * 0.9 and a lateral centre of 0, lands at height 0.9756 and lateral 0.7794.
     */
    private val PROPORTIONS = mapOf(
        "Root" to Prop(0.538, 0.000),
        " Pelvis" to Prop(0.538, 0.000),
        " L Thigh" to Prop(0.538, 0.237),
        " R Thigh" to Prop(0.538, -0.237),
        " Spine" to Prop(0.534, 0.000),
        "Belly" to Prop(0.626, 0.000),
        " Spine1" to Prop(0.677, 0.000),
        "L breast" to Prop(0.749, 0.205),
        "R breast" to Prop(0.749, -0.205),
        " Neck" to Prop(0.826, 0.000),
        "Bip01 L Clavicle" to Prop(0.826, 0.070),
        "Bip01 R Clavicle" to Prop(0.826, -0.070),
        " Head" to Prop(0.899, 0.000),
        "L Brow" to Prop(0.942, 0.048),
        "R Brow" to Prop(0.942, -0.048),
        "Jaw" to Prop(0.900, 0.000),
        " L UpperArm" to Prop(0.812, 0.405),
        " R UpperArm" to Prop(0.812, -0.405),
        " L ForeArm" to Prop(0.669, 0.646),
        " R ForeArm" to Prop(0.669, -0.646),
        " L Hand" to Prop(0.542, 0.866),
        " R Hand" to Prop(0.542, -0.866),
        " L Finger" to Prop(0.500, 0.944),
        " R Finger" to Prop(0.500, -0.944),
        "L Finger01" to Prop(0.474, 0.956),
        "R Finger01" to Prop(0.474, -0.956),
        " L Calf" to Prop(0.290, 0.310),
        " R Calf" to Prop(0.290, -0.310),
        " L Foot" to Prop(0.068, 0.368),
        " R Foot" to Prop(0.068, -0.368),
        " L Toe0" to Prop(0.002, 0.368),
        " R Toe0" to Prop(0.002, -0.368),
    )

    /**
     * The ordinal is used directly as the component index into each xyz triple, so the declaration
     * order X, Y, Z must stay as it is.
     */
    enum class Up { X, Y, Z }

    // --- Driver calibration knobs ---
    private const val TIP_BAND = 0.85          // driver = verts beyond this lateral fraction
    /**
     * This is shared by the arm and leg drivers: a side with fewer qualifying vertices keeps its
     * proportion-based joints.
     */
    private const val MIN_TIP_VERTICES = 20    // fewer than this → no confident driver
    private const val SHOULDER_HALF_WIDTH = 0.09   // shoulder lateral offset (× height)
    private const val HAND_DH = 0.043          // hand = driver tip height + this
    private const val HAND_DLAT = -0.052       // hand = driver tip lateral + this
    /**
     * FOREARM_T and the finger values are fractions along the shoulder-to-hand line. Values above
     * 1 extrapolate past the hand.
     */
    private const val FOREARM_T = 0.52
    private const val FINGER_T = 0.16
    private const val FINGER01_T = 0.22
    private const val FOOT_BAND_H = 0.06       // foot driver band: bottom fraction of mesh
    private const val FOOT_DLAT = 0.006        // foot = band lateral center + this

    /**
     * The knee sits at 52.5% of the way from hip lateral to foot lateral.
     */
    private const val KNEE_T = 0.525           // knee lateral position along hip→foot

    /** Mesh [positions] (xyz triples) up axis = the dimension with the largest extent. */
    fun detectUp(positions: FloatArray): Up? {
        // Fewer than three vertices, or a length that is not a multiple of three, gives null.
        if (positions.size < 9 || positions.size % 3 != 0) return null
        // Starting at ±MAX_VALUE lets the first vertex overwrite both bounds. Double.MIN_VALUE
        // would not work here, because it is positive.
        val min = DoubleArray(3) { Double.MAX_VALUE }
        val max = DoubleArray(3) { -Double.MAX_VALUE }
        var i = 0
        while (i < positions.size) {
            for (c in 0..2) {
                val v = positions[i + c]
                if (v < min[c]) min[c] = v.toDouble()
                if (v > max[c]) max[c] = v.toDouble()
            }
            i += 3
        }
        val ext = DoubleArray(3) { max[it] - min[it] }
        // On a tie, maxByOrNull keeps the first index, so extents of 2, 2 and 1 choose X.
        val up = ext.indices.maxByOrNull { ext[it] } ?: return null
        // A mesh with essentially no extent on any axis has no usable up axis.
        if (ext[up] <= 1e-9) return null
        return Up.values()[up]
    }

    /**
     * Whether left/right must be mirrored for this mesh under [up]. Compares the mean
     * depth of the sole band (bottom 5% of the height) with that of the calf band
     * (12–28% of the height) and decides the facing from the sign of the difference and
     * the axis order. null when ambiguous (too few vertices or no clear difference).
     */
    fun detectMirror(positions: FloatArray, up: Up): Boolean? {
        if (positions.size < 9 || positions.size % 3 != 0) return null
        val min = DoubleArray(3) { Double.MAX_VALUE }
        val max = DoubleArray(3) { -Double.MAX_VALUE }
        var i = 0
        while (i < positions.size) {
            for (c in 0..2) {
                val v = positions[i + c]
                if (v < min[c]) min[c] = v.toDouble()
                if (v > max[c]) max[c] = v.toDouble()
            }
            i += 3
        }
        val upA = up.ordinal
        // The three axis indices sum to 3, so depth is whatever remains. With up Y (1) and X wider
        // than Z, the lateral axis is 0 and depth is 2. This matches estimate, so both functions
        // decide on the same axes.
        val a1 = (upA + 1) % 3; val a2 = (upA + 2) % 3
        val latAxis = if (max[a1] - min[a1] >= max[a2] - min[a2]) a1 else a2
        val depAxis = 3 - upA - latAxis
        val height = max[upA] - min[upA]
        if (height <= 1e-9) return null
        // The second pair accumulates the 12–28% height band.
        var soleSum = 0.0; var soleN = 0; var calfSum = 0.0; var calfN = 0
        i = 0
        while (i < positions.size) {
            val h = (positions[i + upA] - min[upA]) / height
            if (h < 0.05) { soleSum += positions[i + depAxis]; soleN++ }
            else if (h in 0.12..0.28) { calfSum += positions[i + depAxis]; calfN++ }
            i += 3
        }
        // Each band needs at least five vertices for its mean depth to count.
        if (soleN < 5 || calfN < 5) return null
        val diff = soleSum / soleN - calfSum / calfN   // sole band vs. calf band along depth
        // The gap must reach 0.4% of the height: for a height of 1.8, that is 0.0072.
        if (abs(diff) < 0.004 * height) return null
        // The expected sign of the difference depends on whether (lat, up, depth) is a
        // cyclic axis order; a difference with the other sign means mirror.
        val cyclic = ((latAxis + 1) % 3 == upA) && ((upA + 1) % 3 == depAxis)
        // With lateral X, up Y and depth Z, the order is cyclic and footForward equals diff. A
        // diff of -0.02 then returns true.
        val footForward = if (cyclic) diff else -diff
        return footForward < 0
    }

    /**
     * Estimate the rig's world joint positions from mesh [positions] under [up], with
     * optional [mirror] (swap left/right) from [detectMirror]. Arms and legs are
     * re-placed from the mesh's lateral extremes where enough vertices are found.
     */
    fun estimate(positions: FloatArray, up: Up, mirror: Boolean = false): Map<String, DoubleArray>? {
        if (positions.size < 9 || positions.size % 3 != 0) return null
        val min = DoubleArray(3) { Double.MAX_VALUE }
        val max = DoubleArray(3) { -Double.MAX_VALUE }
        var i = 0
        while (i < positions.size) {
            for (c in 0..2) {
                val v = positions[i + c]
                if (v < min[c]) min[c] = v.toDouble()
                if (v > max[c]) max[c] = v.toDouble()
            }
            i += 3
        }
        val upA = up.ordinal
        val a1 = (upA + 1) % 3
        val a2 = (upA + 2) % 3
        val latAxis = if (max[a1] - min[a1] >= max[a2] - min[a2]) a1 else a2
        val depAxis = 3 - upA - latAxis

        val height = max[upA] - min[upA]
        if (height <= 1e-9) return null
        val halfWidth = (max[latAxis] - min[latAxis]) / 2.0
        val latCenter = (max[latAxis] + min[latAxis]) / 2.0
        val depCenter = (max[depAxis] + min[depAxis]) / 2.0

        // Place each bone in world from proportions (mirrored if requested).
        val out = HashMap<String, DoubleArray>()
        // Walking BONES in index order fills the map. The nameless bone and any name missing from
        // PROPORTIONS get no entry.
        for (bone in GtaStandardRig.BONES) {
            if (bone.name.isEmpty()) continue
            val p = PROPORTIONS[bone.name] ?: continue
            // Mirroring negates the lateral fraction, so left-named bones land on the negative
            // side.
            out[bone.name] = place(upA, min, height, latAxis, latCenter, halfWidth,
                depAxis, depCenter, p.h, if (mirror) -p.lat else p.lat)
        }

        // Arms: average the vertices beyond TIP_BAND of the half-width on each side as
        // the arm tip, derive the hand from it, then place UpperArm/ForeArm/Hand/fingers
        // along the shoulder→hand line.
        for (sign in intArrayOf(1, -1)) {
            // sign picks the name tag and s picks the physical side. With mirror on and sign 1,
            // vertices on the negative side drive the " L " bones.
            val s = if (mirror) -sign else sign
            var sumH = 0.0; var sumLat = 0.0; var n = 0
            var v = 0
            while (v < positions.size) {
                // The lateral fraction is positive on the side being examined. Because of this,
                // TIP_BAND only counts vertices at least 85% of the way out.
                val lat = s * (positions[v + latAxis] - latCenter) / halfWidth
                if (lat >= TIP_BAND) {
                    sumH += (positions[v + upA] - min[upA]) / height
                    sumLat += lat; n++
                }
                v += 3
            }
            if (n < MIN_TIP_VERTICES) continue     // too few to trust as a driver
            val tipH = sumH / n
            // A tip average outside 30–95% of the height leaves the proportion-based arm in place.
            if (tipH !in 0.30..0.95) continue   // the limit isn't a sane arm tip
            val tipLat = sumLat / n
            // Driver tip ≈ hand cloud, nudged so it isn't just the outer edge.
            val handH = tipH + HAND_DH
            val handLat = (tipLat + HAND_DLAT).coerceIn(0.40, 1.00)
            val tag = if (sign > 0) " L " else " R "
            val shoulder = PROPORTIONS[tag + "UpperArm"] ?: continue
            // The upper clamp keeps the shoulder at least 0.05 inboard of the hand. With handLat
            // at 0.40, it caps shLat at 0.35.
            val shLat = (SHOULDER_HALF_WIDTH * height / halfWidth).coerceIn(0.05, handLat - 0.05)
            val dh = handH - shoulder.h
            val dl = handLat - shLat
            // along the driver line: 0=shoulder, 1=hand
            fun at(t: Double) = place(upA, min, height, latAxis, latCenter, halfWidth,
                depAxis, depCenter, shoulder.h + dh * t, s * (shLat + dl * t))
            // These overwrite the proportion-based entries, while the clavicles keep their table
            // positions.
            out[tag + "UpperArm"] = at(0.0)
            out[tag + "ForeArm"] = at(FOREARM_T)
            out[tag + "Hand"] = at(1.0)
            out[tag + "Finger"] = at(1.0 + FINGER_T)
            // Finger01 names have no leading space, so the tag is built without one.
            out[(if (sign > 0) "L" else "R") + " Finger01"] = at(1.0 + FINGER01_T)
        }

        // Legs: average the outboard vertices in the bottom band on each side as the
        // foot, place Foot and Toe0 there and the Calf between hip and foot.
        for (sign in intArrayOf(1, -1)) {
            val s = if (mirror) -sign else sign
            var sumLat = 0.0; var n = 0
            var v = 0
            while (v < positions.size) {
                val h = (positions[v + upA] - min[upA]) / height
                val lat = s * (positions[v + latAxis] - latCenter) / halfWidth
                // Only vertices in the bottom 6% of the height and more than 5% of the half-width
                // out from the centre count toward the foot.
                if (h <= FOOT_BAND_H && lat > 0.05) { sumLat += lat; n++ }   // bottom band, outboard
                v += 3
            }
            if (n < MIN_TIP_VERTICES) continue     // too few → not a reliable driver
            // Foot driver, nudged slightly outward (same shape as the hand nudge).
            val footLat = (sumLat / n + FOOT_DLAT).coerceIn(0.05, 0.95)
            val tag = if (sign > 0) " L " else " R "
            val thigh = PROPORTIONS[tag + "Thigh"] ?: continue
            val calf = PROPORTIONS[tag + "Calf"] ?: continue
            val foot = PROPORTIONS[tag + "Foot"] ?: continue
            val toe = PROPORTIONS[tag + "Toe0"] ?: continue
            // The hip keeps its unsigned table value; the side is applied through s when placing.
            val hipLat = abs(thigh.lat)
            // The calf keeps its table height, and only its lateral moves. With hipLat 0.237 and
            // footLat 0.4, it gets 0.237 + 0.163 × 0.525 ≈ 0.3226.
            out[tag + "Calf"] = place(upA, min, height, latAxis, latCenter, halfWidth,
                depAxis, depCenter, calf.h, (hipLat + (footLat - hipLat) * KNEE_T) * s)
            out[tag + "Foot"] = place(upA, min, height, latAxis, latCenter, halfWidth,
                depAxis, depCenter, foot.h, s * footLat)
            // The toe shares the foot's lateral position but uses the toe's lower height fraction.
            out[tag + "Toe0"] = place(upA, min, height, latAxis, latCenter, halfWidth,
                depAxis, depCenter, toe.h, s * footLat)
        }
        // Keys are bone names and values are xyz in the mesh's own frame.
        return out
    }

    /**
     * Converts a height fraction and a lateral fraction into a point. Depth is always the
     * bounding-box centre, so no joint gets any front-to-back offset.
     */
    private fun place(
        upA: Int, min: DoubleArray, height: Double, latAxis: Int, latCenter: Double,
        halfWidth: Double, depAxis: Int, depCenter: Double, h: Double, lat: Double,
    ): DoubleArray {
        val p = DoubleArray(3)
        p[upA] = min[upA] + h * height
        p[latAxis] = latCenter + lat * halfWidth
        p[depAxis] = depCenter
        return p
    }

}
