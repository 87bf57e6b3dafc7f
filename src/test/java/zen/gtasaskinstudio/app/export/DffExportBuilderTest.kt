/*
 * Feeds DffExportBuilder a four-vertex, two-triangle mesh, a synthetic humanoid rig and fixed
 * weights, and checks both stages. build() yields the model, and buildBytes() also writes it and
 * can still refuse. Blocked results are read through their English reasons. Successful bytes are
 * parsed back with DffParser and checked for weights, the bone-to-frame mapping, GTA axes, scale
 * and limb swing. input() and rig() take parameters so that each case changes one thing.
 */
package zen.gtasaskinstudio.app.export

import kotlin.math.abs
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import zen.gtasaskinstudio.app.rig.AutoRigJoint
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rig.AutoWeightResult
import zen.gtasaskinstudio.app.rig.GtaRestPose
import zen.gtasaskinstudio.app.rig.GtaStandardRig
import zen.gtasaskinstudio.app.rig.HumanoidFitter
import zen.gtasaskinstudio.app.rw.DffModel
import zen.gtasaskinstudio.app.rw.DffParseResult
import zen.gtasaskinstudio.app.rw.DffParser
import zen.gtasaskinstudio.app.rw.Severity
import zen.gtasaskinstudio.app.scene.BindPose
import zen.gtasaskinstudio.app.scene.SceneBuilder

class DffExportBuilderTest {
    /** Y-up model facing +Z, character's left on +X, arms in an A-pose: bone index → (x, y, z). */
    private val centreAndLeft = mapOf(
        1 to Triple(0.0, 1.0, 0.0), 2 to Triple(0.0, 1.0, 0.0), 4 to Triple(0.1, 0.98, 0.0),
        5 to Triple(0.0, 1.08, 0.0), 6 to Triple(0.0, 1.15, 0.1), 7 to Triple(0.0, 1.25, 0.0),
        9 to Triple(0.09, 1.38, 0.1), 10 to Triple(0.0, 1.5, 0.0), 12 to Triple(0.04, 1.48, 0.0),
        13 to Triple(0.0, 1.62, 0.0), 15 to Triple(0.035, 1.7, 0.1), 16 to Triple(0.0, 1.58, 0.05),
        17 to Triple(0.18, 1.47, 0.0), 18 to Triple(0.38, 1.27, 0.0), 19 to Triple(0.56, 1.09, 0.0),
        20 to Triple(0.62, 1.03, 0.0), 21 to Triple(0.65, 1.0, 0.0), 27 to Triple(0.1, 0.55, 0.0),
        28 to Triple(0.11, 0.12, 0.0), 29 to Triple(0.11, 0.02, 0.12),
    )
    /** Right bone → its left twin. */
    private val mirror = mapOf(3 to 4, 8 to 9, 11 to 12, 14 to 15, 22 to 17, 23 to 18, 24 to 19, 25 to 20,
        26 to 21, 30 to 27, 31 to 28, 32 to 29)

    /**
     * Builds one joint for every standard bone except the first. Centre and left bones read
     * centreAndLeft; right bones read their twin through mirror with x negated, so bone 22 takes
     * 17's (0.18, 1.47, 0) as (-0.18, 1.47, 0). A bone found in neither map makes getValue throw.
     * k scales every coordinate.
     */
    private fun rig(skip: String? = null, flatThighs: Boolean = false, k: Double = 1.0) = AutoRigResult(HumanoidFitter.Up.Y,
        GtaStandardRig.BONES.drop(1).filter { it.name != skip }.map { b ->
            val (x, y, z) = centreAndLeft[b.index] ?: centreAndLeft.getValue(mirror.getValue(b.index)).let {
                Triple(-it.first, it.second, it.third)
            }
            AutoRigJoint(b.name, if (flatThighs && b.index in 3..4) 0.0 else x * k, y * k, z * k)
        })

    /** Four vertices, two triangles; weights in rig (template) indices. */
    private val tmplBones = intArrayOf(2, 5, 0, 0, 17, 0, 0, 0, 30, 31, 0, 0, 13, 0, 0, 0)
    /**
     * Each vertex's four weights sum to 1: 0.25 + 0.75, 1, 0.5 + 0.5 and 1.
     */
    private val tmplWeights = floatArrayOf(0.25f, 0.75f, 0f, 0f, 1f, 0f, 0f, 0f, 0.5f, 0.5f, 0f, 0f, 1f, 0f, 0f, 0f)

    /**
     * Positions are scaled by k and every normal is (0, 0, 1). The triangles (0, 1, 2) and (0, 2,
     * 3) use materials 0 and 1, which take their names from names. vertices sets the count the
     * weight result claims, which can differ from the four positions.
     */
    private fun input(
        rig: AutoRigResult = rig(), vertices: Int = 4, names: List<String?> = listOf("body", null),
        applySwing: Boolean = true, k: Float = 1f,
    ) = ExportInput(
        floatArrayOf(0f, 1f, 0f, 0.4f, 1.3f, 0f, -0.1f, 0.5f, 0f, 0f, 1.65f, 0.05f).map { it * k }.toFloatArray(),
        FloatArray(12) { if (it % 3 == 2) 1f else 0f }, FloatArray(8) { it * 0.1f },
        intArrayOf(0, 1, 2, 0, 2, 3), intArrayOf(0, 1), names, rig,
        AutoWeightResult(vertices, tmplBones, tmplWeights), applySwing,
    )

    /**
     * Casts to Blocked, so a Success result fails the test with a ClassCastException.
     */
    private fun reasons(r: ExportBytesResult) = (r as ExportBytesResult.Blocked).reasons.joinToString { it.en }

    @Test fun blockedCases() {
        // Three separate refusals: weights for 5 vertices against 4 positions, a rig without "
        // Head" (bone names keep their leading space), and both thighs put on x = 0.
        assertTrue(reasons(DffExportBuilder.buildBytes(input(vertices = 5))).contains("5 vertices"))
        assertTrue(reasons(DffExportBuilder.buildBytes(input(rig(skip = " Head")))).contains("Head"))
        assertTrue(reasons(DffExportBuilder.buildBytes(input(rig(flatThighs = true)))).contains("thighs"))
        // The model is built, but the writer refuses the non-ASCII texture name; both texts pass on.
        val bad = input(names = listOf("kulit\u00e9", null))
        assertTrue(DffExportBuilder.build(bad) is ExportResult.Success)
        // single() also checks that the ASCII refusal is the only reason given.
        val note = (DffExportBuilder.buildBytes(bad) as ExportBytesResult.Blocked).reasons.single()
        assertTrue(note.en.contains("ASCII") && note.id.contains("tekstur"))
    }

    private fun parsed(r: ExportBytesResult): DffModel {
        val p = DffParser.parse((r as ExportBytesResult.Success).bytes) as DffParseResult.Success
        assertTrue(p.issues.joinToString(), p.issues.none { it.severity == Severity.ERROR })
        return p.model
    }

    @Test fun exportParsesBackAsSkinnedPed() {
        val model = parsed(DffExportBuilder.buildBytes(input()))
        // One more frame than the 32 skin bones.
        assertEquals(33, model.frames.size)
        val g = model.geometries.single()
        val skin = g.skin!!
        assertEquals(32, skin.numBones)
        assertEquals(listOf("body", null), g.materials.map { it.textureName })
        // Skin bone → frame through the HAnim table lands on the rig bone the weights named.
        val boneFrames = BindPose.boneFrames(model, skin)!!
        for (v in 0 until 4) {
            assertEquals(1f, (0..3).sumOf { skin.weights[v * 4 + it].toDouble() }.toFloat(), 1e-5f)
            for (s in 0..3) if (skin.weights[v * 4 + s] > 0f)
                // The frame index equals the template bone index, so the rig's numbering carries
                // through to the frame list.
                assertEquals(tmplBones[v * 4 + s], boneFrames[skin.boneIndices[v * 4 + s].toInt()])
        }
        // The inverse bind matrices sit on the frames.
        assertTrue(BindPose.maxRestDeviation(model, skin, BindPose.frameWorld(model, 0)) < 1e-4f)
        // GTA axes: the head straight above the root (z up), the left arm on -x.
        val w = SceneBuilder.frameWorldPositions(model.frames)
        // The input is Y up with bone 17 at x = +0.18, so these checks show that the axes were
        // converted.
        assertTrue(abs(w[13 * 3]) < 1e-4f && abs(w[13 * 3 + 1]) < 1e-4f && w[13 * 3 + 2] > 0f)
        assertTrue(w[17 * 3] < 0f)
        // A model twice the size comes out the same, its scale doubled.
        val one = DffExportBuilder.build(input()) as ExportResult.Success
        val two = DffExportBuilder.build(input(rig(k = 2.0), k = 2f)) as ExportResult.Success
        assertEquals(2 * one.info.scale, two.info.scale, 1e-9)
        // Positions match within 1e-5 although the input was twice the size, so the size shows
        // only in info.scale.
        assertArrayEquals(one.model.geometries[0].positions, two.model.geometries[0].positions, 1e-5f)
    }

    @Test fun swingAimsLimbsAtStockDirectionsOnlyWhenApplied() {
        val on = DffExportBuilder.buildBytes(input()) as ExportBytesResult.Success
        assertTrue(on.info.maxSwingDegrees > 10 && on.info.swingByBone.getValue(on.info.worstBone) == on.info.maxSwingDegrees)
        val off = DffExportBuilder.buildBytes(input(applySwing = false)) as ExportBytesResult.Success
        assertTrue(off.info.swingByBone.isEmpty() && off.info.maxSwingDegrees == 0.0 && off.info.worstBone == "")
        // Here swing leaves the scale unchanged, checked with a tolerance of exactly 0.
        assertEquals(on.info.scale, off.info.scale, 0.0)
        // The forearm offset lies along the stock direction in the swung upper-arm frame only.
        val dir = GtaRestPose.DIR[18].let { d -> val l = sqrt(d.sumOf { it * it }); d.map { it / l } }
        // Returns the cosine between frame 18's stored position and the unit stock direction. A
        // value of 1.0 means aligned, and below 0.99 means more than about 8 degrees off.
        fun along(m: DffModel): Double {
            val p = m.frames[18].position
            return (0..2).sumOf { p[it] * dir[it] } / sqrt((0..2).sumOf { p[it].toDouble() * p[it] })
        }
        assertEquals(1.0, along(parsed(on)), 1e-4)
        assertTrue(along(parsed(off)) < 0.99)
    }
}
