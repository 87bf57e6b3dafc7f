/*
 * Job test "Auto-rig a mesh, test the rig, and play IFP animations on it": a box humanoid OBJ →
 * Auto-rig and its joint summary → Rig test with the built-in stance, the follow toggle, a
 * two-animation ped.ifp, playback, and closing the test.
 */
package zen.gtasaskinstudio.app

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zen.gtasaskinstudio.app.rig.RigFixtures

@RunWith(RobolectricTestRunner::class)
class RigJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = AppDriver()

    @After fun tearDown() { app.stop() }

    private fun shows(part: String) = assertTrue("'$part' in ${app.texts()}", app.has(part))

    @Test fun autoRigThenPlayIfpOnIt() {
        app.start()
        app.click("Oke, Paham")
        app.click("EN")
        app.click("Open File")
        app.pick(File(tmp.root, "humanoid.obj").apply { writeText(RigFixtures.humanoid().obj()) })
        assertTrue(app.texts().toString(), app.waitFor("Auto-rig"))

        app.click("Auto-rig")
        assertTrue(app.texts().toString(), app.waitFor("Joint estimate"))
        shows("Height axis: Y")
        // A joint line is a name followed by three signed coordinates with three decimals each;
        // lines are trimmed before matching.
        val joint = Regex("""\S.* [+-]\d+\.\d{3} [+-]\d+\.\d{3} [+-]\d+\.\d{3}""")
        val joints = app.texts().filter { joint.matches(it.trim()) }
        // The auto-rig is expected to list 32 joints, the same bone count the skin later reports.
        assertEquals(joints.toString(), 32, joints.size)
        // Joint names keep a leading space, so the checks match " Pelvis" and " Head" with that
        // space.
        assertTrue(joints.toString(), joints.any { it.startsWith(" Pelvis") } && joints.any { it.startsWith(" Head") })
        app.click("Close")
        assertFalse(app.has("Joint estimate"))

        app.click("Rig test")
        shows("Built-in standing pose. Open ped.ifp to play the real animations.")
        assertTrue(app.texts().toString(), app.waitFor("Auto weights are only a first guess"))
        // The toggle is clicked twice, so the mesh ends up following the pose again and the weight
        // hint returns.
        app.click("Mesh follows the pose")
        shows("The pose is drawn beside the model.")
        app.click("Mesh follows the pose")
        assertTrue(app.texts().toString(), app.waitFor("Auto weights are only a first guess"))
        // The incomplete-rig notice must not appear once all 32 joints exist.
        assertFalse(app.has("The rig is incomplete"))

        app.click("Open ped.ifp")
        app.pick(File(tmp.root, "ped.ifp").apply { writeBytes(RigFixtures.pedIfp()) })
        // Exact (name, id) matches: " Pelvis" 1, " L Thigh" 41, " Head" 5; "Head" 5 lacks the space.
        assertTrue(app.texts().toString(), app.waitFor("ped.ifp: 2 animations, bones matched 3/32"))
        val anim = { app.texts().single { it.startsWith("Animation IDLE_stance:") } }
        // At time zero of a 1.00 s clip, 2 of the 32 bones are driven by this animation.
        assertEquals("Animation IDLE_stance: 2/32 bones driven, 0.00 / 1.00 s", anim())

        app.click("Play")
        shows("Pause")
        // Idling for 500 ms moves the clock, so the shown playback time has to change from 0.00.
        app.idle(500)
        assertNotEquals("Animation IDLE_stance: 2/32 bones driven, 0.00 / 1.00 s", anim())

        app.click("Close rig test")
        assertFalse(app.has("Animation IDLE_stance"))
        // After the test is closed, its button carries the name of the loaded IFP and the Export
        // action is still shown.
        shows("Rig test (ped.ifp)")
        shows("Export")
    }
}
