/*
 * Checks DffValidator findings on skinnedModel variants, each with one or a few deliberate faults.
 * It covers the severity of each finding code, the detail text and the per-geometry skin
 * statistics.
 */
package zen.gtasaskinstudio.app.rw

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DffValidatorTest {

    /**
     * associate keeps the last issue for a repeated code, so each code maps to one finding.
     */
    private fun found(m: DffModel) = DffValidator.validate(m).issues.associate { it.code to it }

    @Test
    fun brokenGeometryIsAnErrorAndTolerableReferencesWarn() {
        // Frame 0 points at missing frame 9, while frames 1 and 2 point at each other. Index 5 and
        // material 3 exceed three vertices and one material, v2 has a NaN y, and the atomic names
        // geometry 1 of one.
        val m = skinnedModel(
            frames = listOf(frame(0, 9, "a"), frame(1, 2, "b"), frame(2, 1, "c")),
            tris = intArrayOf(0, 1, 5), triMat = intArrayOf(3),
            positions = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, Float.NaN, 0f),
            binMeshes = listOf(BinMesh(0, intArrayOf(0, 1, 2))),
            atomics = listOf(Atomic(0, 1, 5)),
        )
        val f = found(m)
        // The ERROR findings below are enough to set hasErrors.
        assertTrue(DffValidator.validate(m).hasErrors)
        assertEquals(Severity.ERROR, f.getValue(IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE).severity)
        assertEquals("geometry 0 positions", f.getValue(IssueCode.NON_FINITE_VALUE).detail)
        assertEquals(Severity.ERROR, f.getValue(IssueCode.NON_FINITE_VALUE).severity)
        assertEquals(Severity.WARNING, f.getValue(IssueCode.MATERIAL_INDEX_OUT_OF_RANGE).severity)
        assertEquals(Severity.WARNING, f.getValue(IssueCode.ATOMIC_REF_INVALID).severity)
        // Out of range (frame 0) and a cycle (1 ↔ 2), in one finding.
        assertEquals("frame 0 parent=9, frame 1 parent=2", f.getValue(IssueCode.FRAME_PARENT_INVALID).detail)
        // Bin Mesh indices feed the index buffer too.
        val bin = skinnedModel(binMeshes = listOf(BinMesh(0, intArrayOf(0, 1, 3))))
        // The triangle list stays valid here, so index 3 in the bin mesh is the only finding.
        assertEquals(setOf(IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE), found(bin).keys)
    }

    @Test
    fun skinWeightsAreCountedAndReported() {
        // v0 unweighted, v1 sums to 0.7, v2 fully on bone 5 of 2.
        val m = skinnedModel(
            boneIdx = byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 5, 0, 0, 0),
            weights = floatArrayOf(0f, 0f, 0f, 0f, .5f, .2f, 0f, 0f, 1f, 0f, 0f, 0f),
        )
        val report = DffValidator.validate(m)
        assertEquals(setOf(IssueCode.SKIN_UNWEIGHTED_VERTICES, IssueCode.SKIN_WEIGHT_SUM, IssueCode.SKIN_BONE_INDEX_OUT_OF_RANGE),
            report.issues.map { it.code }.toSet())
        assertTrue(report.issues.all { it.severity == Severity.WARNING })
        val s = report.skinStats.getValue(0)
        // v1 has two nonzero weights, which gives the maximum of 2, and each of v0, v1 and v2 is
        // counted once under its own fault.
        assertEquals(listOf(2, 1, 1, 1, 0), listOf(s.maxInfluences, s.badIndexVertices, s.badSumVertices, s.unweightedVertices, s.nonFiniteWeights))
        // v1 counts on bones 0 and 1. v0's index slots are ignored because its weights are zero,
        // and v2's bone 5 is outside the two-bone range.
        assertArrayEquals(intArrayOf(1, 1), s.verticesPerBone)
        // The minimum is v1's 0.5 + 0.2. Unweighted v0, with sum 0, does not lower it.
        assertEquals(0.7f, s.minWeightSum, 1e-6f)
        assertEquals(1f, s.maxWeightSum, 0f)
    }

    @Test
    fun boneMappingFindings() {
        val noTable = skinnedModel(frames = listOf(frame(0, -1, "clump"), frame(1, 0, "Root", 0), frame(2, 1, "Bone", 1, 1f)))
        // No frame has a HAnim table, so only the order of the bones is reported as unknown.
        assertEquals(setOf(IssueCode.SKIN_BONE_ORDER_UNKNOWN), found(noTable).keys)
        val threeNodes = skinnedModel(frames = listOf(frame(0, -1, "clump"), frame(1, 0, "Root", 0, nodes = intArrayOf(0, 1, 2)),
            frame(2, 1, "Bone", 1, 1f)))
        // Root lists three HAnim node ids while the skin has two bones.
        assertEquals("geometry 0 skin=2 hanim=3", found(threeNodes).getValue(IssueCode.SKIN_BONE_COUNT_MISMATCH).detail)
        // The Bone frame rests at y=3 while the skin binds it at y=1.
        val moved = skinnedModel(frames = listOf(frame(0, -1, "clump"), frame(1, 0, "Root", 0, nodes = intArrayOf(0, 1)),
            frame(2, 1, "Bone", 1, 3f)))
        // The validator puts -1 in the field where the parser test has a byte offset.
        assertEquals(Issue(Severity.INFO, IssueCode.SKIN_REST_POSE_DIFFERS, -1, "geometry 0 max=2.000"),
            found(moved).values.single())
    }
}
