/*
 * Parses the RigFixtures ped IFP with IfpReader and checks names, sequence headers and decoded
 * keys. It then runs IfpRigCheck on the result. Cut or patched copies are fed in to confirm each
 * failure reason. Frames are decoded only when withKeys is true.
 */
package zen.gtasaskinstudio.app.ifp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import zen.gtasaskinstudio.app.rig.RigFixtures
import zen.gtasaskinstudio.app.rig.RigFixtures.Track

class IfpReaderTest {

    private val bytes = RigFixtures.pedIfp()

    @Test
    fun readsAnimationsKeysAndRigCoverage() {
        val file = (IfpReader.parse(bytes, withKeys = true) as IfpResult.Success).file
        assertEquals("ped", file.name)
        assertEquals(listOf("walk_civi", "IDLE_stance"), file.animations.map { it.name })
        val pelvis = file.animations[0].sequences[0]
        assertEquals(4, pelvis.frameType)
        assertEquals(1L, pelvis.boneId)
        val k = pelvis.keys!!
        // The stored w (fourth short) comes first; ticks are 1/60 s; translations 1/1024.
        assertArrayEquals(floatArrayOf(0.75f, 0f, 0f, 0.5f), k.rotations.copyOfRange(4, 8), 0f)
        // Times of 0 and 0.5 s, which at 1/60 s per tick are 0 and 30 ticks.
        assertArrayEquals(floatArrayOf(0f, 0.5f), k.times, 1e-6f)
        assertArrayEquals(floatArrayOf(0.25f, 0f, 0.5f), k.translations!!.copyOfRange(3, 6), 0f)
        assertNull(file.animations[1].sequences[1].keys!!.translations)
        // 0xFFFFFFFF comes back as an unsigned Long, not as -1.
        assertEquals(0xFFFFFFFFL, file.animations[1].sequences[3].boneId)
        // Without keys the structure is the same and no frames are decoded.
        assertNull((IfpReader.parse(bytes) as IfpResult.Success).file.animations[1].sequences[1].keys)

        // Name and id must both match: "Head" with id 5 only counts as another name.
        val report = IfpRigCheck.check(file)
        // Three bones match by both name and id. " Head" has one exact match and one under its id
        // with another name. Id 999 is reported as unknown.
        assertEquals(3, report.bones.count { it.exact > 0 })
        val head = report.bones.first { it.name == " Head" }
        assertEquals(1, head.exact)
        assertEquals(1, head.sameIdOtherName)
        assertEquals(29, report.missing.size)
        assertEquals(setOf(999L), report.unknownIds)
    }

    @Test
    fun rejectsBrokenFiles() {
        // Casts to Failure, so a parse that succeeds fails the test.
        fun reason(b: ByteArray) = (IfpReader.parse(b) as IfpResult.Failure).reason
        assertEquals("too short", reason(bytes.copyOf(20)))
        // Changing the fourth byte turns the ANP3 tag into ANP2.
        assertEquals("not ANP3", reason(bytes.copyOf().also { it[3] = '2'.code.toByte() }))
        assertTrue(reason(bytes.copyOf(bytes.size - 4)).startsWith("truncated frames in IDLE_stance/"))
        val odd = RigFixtures.anp3("x", "a" to listOf(Track("Root", 0, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f))))
        // This byte is read as the frame type, and the value 2 is rejected.
        odd[36 + 36 + 24] = 2
        assertEquals("unknown frame type 2", reason(odd))
        assertEquals("bad animation count", reason(bytes.copyOf().also { it[32] = 100 }))
    }
}
