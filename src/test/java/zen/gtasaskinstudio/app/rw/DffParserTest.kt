/*
 * Feeds DffWriter output back through DffParser and checks that frames, atomics, geometry, skin
 * and skin statistics survive unchanged. It also damages those bytes to check which faults fail
 * the parse and which only warn. Every input comes from skinnedModel in TestBytes, so its three
 * frames, three vertices and two bones set the expected numbers here.
 */
package zen.gtasaskinstudio.app.rw

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DffParserTest {

    /**
     * A Failure result makes this cast throw, which fails the calling test.
     */
    private fun success(bytes: ByteArray) = DffParser.parse(bytes) as DffParseResult.Success
    /**
     * Keeps only the codes, so severity, offset and detail do not affect comparisons.
     */
    private fun codes(issues: List<Issue>) = issues.map { it.code }

    @Test
    fun writerOutputParsesBackUnchanged() {
        val src = skinnedModel()
        val r = success(DffWriter.write(src))
        assertEquals(emptyList<Issue>(), r.issues)
        val m = r.model
        assertEquals(0x36003, m.rwVersion)
        // The clump frame has parent -1 and no bone id, while Root and Bone carry bone ids 0 and
        // 1.
        assertEquals(listOf("clump", "Root", "Bone"), m.frames.map { it.name })
        assertEquals(listOf(-1, 0, 1), m.frames.map { it.parent })
        assertEquals(listOf(null, 0, 1), m.frames.map { it.boneId })
        // Only the Root frame was built with a HAnim table.
        assertArrayEquals(intArrayOf(0, 1), m.frames[1].hanimNodeIds)
        assertArrayEquals(src.frames[2].position, m.frames[2].position, 0f)
        val a = m.atomics.single()
        // These are the values given to Atomic(0, 0, 5) in skinnedModel.
        assertEquals(listOf(0, 0, 5), listOf(a.frame, a.geometry, a.flags))
        val g = m.geometries.single(); val s = src.geometries[0]
        assertArrayEquals(s.positions, g.positions, 0f)
        assertArrayEquals(s.normals, g.normals, 0f)
        assertArrayEquals(s.uv, g.uv, 0f)
        assertArrayEquals(s.triIndices, g.triIndices)
        assertEquals("tex", g.materials.single().textureName)
        // The source geometry has no bin meshes, yet the parsed one carries a single bin mesh with
        // the same indices as the triangle list.
        assertArrayEquals(s.triIndices, g.binMeshes!!.single().indices)
        val skin = g.skin!!
        assertArrayEquals(s.skin!!.boneIndices, skin.boneIndices)
        assertArrayEquals(s.skin!!.weights, skin.weights, 0f)
        assertArrayEquals(s.skin!!.inverseMatrices, skin.inverseMatrices, 0f)
        val st = r.skinStats.getValue(0)
        // Vertex 2 is split 0.5/0.5 over two bones, so two influences is the maximum.
        assertEquals(2, st.maxInfluences)
        // Bone 0 is weighted on v0 and v2, and bone 1 on v1 and v2, giving two vertices each.
        assertArrayEquals(intArrayOf(2, 2), st.verticesPerBone)
    }

    @Test
    fun damagedContainersFailOrWarn() {
        val bytes = DffWriter.write(skinnedModel())
        // Cut short: the clump claims more than the file holds.
        val cut = DffParser.parse(bytes.copyOf(bytes.size - 4)) as DffParseResult.Failure
        assertEquals(IssueCode.CHUNK_EXCEEDS_PARENT, cut.issues.last().code)
        // Garbage after the clump only warns, with the offset and the unread byte count.
        val trailing = success(bytes + ByteArray(16) { -1 })
        assertEquals(Issue(Severity.WARNING, IssueCode.TRAILING_BYTES, bytes.size, "16"), trailing.issues.single())
        // The clump struct (header at 12) stored with size 0x0100000C is repaired with a warning …
        val high = bytes.copyOf().also { it[19] = 1 }
        assertEquals(listOf(IssueCode.STRUCT_SIZE_HIGH_BYTE), codes(success(high).issues))
        // … but a top byte of 2 is not.
        val bad = DffParser.parse(bytes.copyOf().also { it[19] = 2 }) as DffParseResult.Failure
        assertTrue(codes(bad.issues).contains(IssueCode.CHUNK_EXCEEDS_PARENT))
    }
}
