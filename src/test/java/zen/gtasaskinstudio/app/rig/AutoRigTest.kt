/*
 * Runs the rig chain on RigFixtures.humanoid(). AutoRig places joints from interleaved vertex
 * data, and detectMirror reads which way the feet point. JointRefiner moves a toe to its own
 * foot's depth. AutoWeights gives each vertex four weights from mesh edges and the rig, optionally
 * through a WeightModel. Degenerate input yields null instead of a rig.
 */
package zen.gtasaskinstudio.app.rig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoRigTest {

    private val body = RigFixtures.humanoid()

    @Test
    fun rigsTheHumanoidAndNothingWithoutExtent() {
        val rig = AutoRig.fromInterleaved(body.interleaved())!!
        assertEquals(HumanoidFitter.Up.Y, rig.up)
        assertEquals(32, rig.joints.size)
        val j = rig.joints.associateBy { it.boneName }
        assertTrue(j[" L Hand"]!!.x > 0.4 && j[" R Hand"]!!.x < -0.4)
        assertTrue(j[" Head"]!!.y > j[" Pelvis"]!!.y)
        // Mirrored, the left bones land on the other side.
        assertTrue(AutoRig.fromInterleaved(body.interleaved(), mirror = true)!!.joints.first { it.boneName == " L Hand" }.x < 0)
        // A point cloud with no extent, or fewer than three vertices, gets no rig.
        assertNull(AutoRig.fromInterleaved(FloatArray(60) { if (it % 6 < 3) 0.5f else 0f }))
        // 12 floats at six per vertex make only two vertices.
        assertNull(AutoRig.fromInterleaved(body.interleaved().copyOf(12)))
        assertNull(AutoRig.fromInterleaved(body.interleaved(), stride = 2))
    }

    @Test
    fun detectsMirrorFromWhereTheFeetPoint() {
        assertEquals(false, AutoRig.detectMirror(body.interleaved()))
        assertEquals(true, AutoRig.detectMirror(RigFixtures.humanoid(face = -1f).interleaved()))
        // Flat feet give no depth difference between sole and calf: undecided.
        assertNull(AutoRig.detectMirror(RigFixtures.humanoid(feet = false).interleaved()))
    }

    @Test
    fun eachToeIsRefinedFromItsOwnFoot() {
        // Feet 0.3 apart at different depths, on a body 1.8 tall.
        val feet = (0 until 60).flatMap { i -> listOf(if (i < 30) 0.15f else -0.15f, 0.02f, if (i < 30) -0.1f else 0.1f) }
        val positions = (feet + listOf(0f, 1.8f, 0f)).toFloatArray()
        // Each toe starts at depth 0 and must land exactly on its own foot's depth: R Toe0 at x =
        // 0.15 on -0.1, and L Toe0 at x = -0.15 on 0.1.
        for ((name, x, depth) in listOf(Triple(" R Toe0", 0.15, -0.1), Triple(" L Toe0", -0.15, 0.1))) {
            val p = JointRefiner.shift(positions, HumanoidFitter.Up.Y, doubleArrayOf(x, 0.02, 0.0), JointRefiner.SPECS.getValue(name))!!
            assertEquals(name, depth, p[2], 1e-6)
        }
    }

    @Test
    fun weightsSumToOneAndFollowTheSides() {
        val rig = AutoRig.fromInterleaved(body.interleaved())!!
        val edges = AutoWeights.edgesFromTriangles(body.triangles)
        val w = AutoWeights.compute(body.positions, edges, rig)!!
        assertEquals(body.count, w.vertexCount)
        for (v in 0 until w.vertexCount) assertEquals(1f, (0 until 4).sumOf { w.weights[v * 4 + it].toDouble() }.toFloat(), 1e-4f)
        val xs = (0 until body.count).map { body.positions[it * 3] }
        // These are the vertices with the largest and the smallest x. Their first bone slot must
        // be one of bones 17 to 20 on the left, or 22 to 25 on the right.
        val left = xs.indices.maxBy { xs[it] }; val right = xs.indices.minBy { xs[it] }
        assertTrue(w.bones[left * 4] in setOf(17, 18, 19, 20))
        assertTrue(w.bones[right * 4] in setOf(22, 23, 24, 25))

        // A model of the right shape takes over (its output always favours the head, SKIN_BONES[4]);
        // one of the wrong input width is skipped.
        fun model(inputs: Int) = WeightModel(
            FloatArray(inputs), FloatArray(inputs) { 1f }, FloatArray(inputs), FloatArray(1), FloatArray(1), FloatArray(1),
            FloatArray(23), FloatArray(23) { if (it == 4) 20f else 0f }, inputs, 1, 1, 23)
        val m = AutoWeights.compute(body.positions, edges, rig,
            AutoWeights.Options(model = model(WeightFeatures.COUNT), modelBlur = 0.05))!!
        assertTrue((0 until body.count).all { m.bones[it * 4] == 13 })
        assertEquals(1f, m.weights.take(4).sum(), 1e-4f)
        // A model whose input width is one more than WeightFeatures.COUNT is ignored, which leaves
        // exactly the bones of the run without a model.
        val skipped = AutoWeights.compute(body.positions, edges, rig, AutoWeights.Options(model = model(WeightFeatures.COUNT + 1)))!!
        assertTrue(skipped.bones.contentEquals(w.bones))
    }
}
