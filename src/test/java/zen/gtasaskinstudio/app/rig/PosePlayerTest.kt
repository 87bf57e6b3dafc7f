package zen.gtasaskinstudio.app.rig

import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import zen.gtasaskinstudio.app.ifp.IfpAnimation
import zen.gtasaskinstudio.app.ifp.IfpKeys
import zen.gtasaskinstudio.app.ifp.IfpSequence
import zen.gtasaskinstudio.app.ui.vertsFor

class PosePlayerTest {

    private val body = RigFixtures.humanoid()
    private val rig = AutoRig.fromInterleaved(body.interleaved())!!

    private fun dist(a: AutoRigJoint, b: AutoRigJoint) =
        sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z))

    @Test
    fun missingBonesTakeTheRestPose() {
        val rootOnly = IfpAnimation("one", listOf(
            IfpSequence("Root", 3, 1, 0L, IfpKeys(floatArrayOf(0f), floatArrayOf(1f, 0f, 0f, 0f), null))))
        val f = PosePlayer.pose(rig, rootOnly, 0f, beside = false)!!
        assertEquals(1, f.animatedBones)
        assertEquals(31, f.missing.size)
        assertTrue(" Head" in f.missing && "Root" !in f.missing)
        // The rest tables give a standing humanoid: head up, left hand on the left, and every
        // bone keeps the rig's own length.
        val p = f.joints.associateBy { it.boneName }
        val r = rig.joints.associateBy { it.boneName }
        assertTrue(p[" Head"]!!.y > p[" Pelvis"]!!.y + 0.3 && p[" L Foot"]!!.y < p[" L Calf"]!!.y)
        assertTrue(p[" L Hand"]!!.x > 0.3 && p[" R Hand"]!!.x < -0.3)
        for (b in GtaStandardRig.BONES) {
            val parent = GtaStandardRig.BONES.getOrNull(b.parent)?.name ?: continue
            if (parent.isEmpty()) continue
            assertEquals(b.name, dist(r[b.name]!!, r[parent]!!), dist(p[b.name]!!, p[parent]!!), 1e-6)
        }
        // A rig without all named joints cannot be posed.
        assertNull(PosePlayer.pose(AutoRigResult(rig.up, rig.joints.filter { it.boneName != " Head" }), rootOnly, 0f))
    }

    @Test
    fun stanceDrivesEveryBoneAndLowersTheArms() {
        val f = PosePlayer.pose(rig, PosePlayer.stanceAnimation(), 0f)!!
        assertEquals(32, f.animatedBones)
        assertTrue(f.missing.isEmpty())
        val p = f.joints.associateBy { it.boneName }
        for (s in listOf("L", "R")) assertTrue(p[" $s Hand"]!!.y < p[" $s UpperArm"]!!.y - 0.3)
        // Beside: shifted toward the character's left (+X here).
        assertTrue(f.shift[0] > 0.5)
    }

    @Test
    fun vertsForMovesOnlyWhatTheMovedBonesCarry() {
        val j = rig.joints.associateBy { it.boneName }
        val fore = j[" L ForeArm"]!!; val hand = j[" L Hand"]!!
        val len = dist(fore, hand)
        // Vertex 0 on the pelvis, 1 at the left hand on the forearm, 2 half on each, 3 like 0 but
        // on the forearm.
        val s = RigFixtures.Mesh(floatArrayOf(0f, 0.95f, 0f, hand.x.toFloat(), hand.y.toFloat(), hand.z.toFloat(),
            0f, 0.95f, 0f, 0f, 0.95f, 0f), IntArray(0)).scene()
        val w = AutoWeightResult(4, intArrayOf(2, 0, 0, 0, 18, 0, 0, 0, 2, 18, 0, 0, 18, 0, 0, 0),
            floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0.5f, 0.5f, 0f, 0f, 1f, 0f, 0f, 0f), 1.8)
        // The forearm swings straight down; the hand's children follow.
        val drop = { a: AutoRigJoint -> AutoRigJoint(a.boneName, fore.x, fore.y - len - (a.x - hand.x), fore.z) }
        val moved = setOf(" L Hand", " L Finger", "L Finger01")
        val frame = PoseFrame(rig.joints.map { if (it.boneName in moved) drop(it) else it }, 32, emptyList(), DoubleArray(3))
        val out = vertsFor(rig, frame, w, s)!!
        for (c in 0..2) assertEquals(s.vertices[c], out[c])
        assertEquals(fore.x.toFloat(), out[6], 1e-5f)
        assertEquals((fore.y - len).toFloat(), out[7], 1e-5f)
        for (c in 0..2) assertEquals((out[c] + out[18 + c]) / 2, out[12 + c], 1e-5f)
        assertNull(vertsFor(rig, frame, AutoWeightResult(2, IntArray(8), FloatArray(8), 1.8), s))

        // The whole chain on the humanoid: the stance moves the mesh and keeps every value finite.
        val whole = body.scene()
        val weights = AutoWeights.compute(body.positions, AutoWeights.edgesFromTriangles(body.triangles), rig)!!
        val posed = vertsFor(rig, PosePlayer.pose(rig, PosePlayer.stanceAnimation(), 0f, beside = false)!!, weights, whole)
        assertNotNull(posed)
        assertEquals(whole.vertices.size, posed!!.size)
        assertTrue(posed.all { it.isFinite() } && !posed.contentEquals(whole.vertices))
    }
}
