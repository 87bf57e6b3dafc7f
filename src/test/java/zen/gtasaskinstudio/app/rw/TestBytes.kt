/*
 * Shared test input builders: little-endian words, RW chunks and a small skinned DffModel.
 */
package zen.gtasaskinstudio.app.rw

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.fail

/**
 * Packs each Int as four little-endian bytes in argument order, so le(1) gives 01 00 00 00.
 */
internal fun le(vararg ints: Int): ByteArray =
    ByteBuffer.allocate(ints.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { ints.forEach { putInt(it) } }.array()

/**
 * The 12-byte header holds type, body size (the header itself is not counted) and a fixed version
 * word.
 */
internal fun rwChunk(type: Int, body: ByteArray): ByteArray = le(type, body.size, 0x1803FFFF) + body

/** The code of the ParseFailure that [block] throws. */
internal fun failureCode(block: () -> Unit): IssueCode {
    // Only ParseFailure is caught; any other exception passes on to the test.
    try { block() } catch (e: ParseFailure) { return e.issue.code }
    // fail always throws. The throw after it is never reached and only lets the function end
    // without returning a code.
    fail("no ParseFailure"); throw AssertionError()
}

/**
 * Gives an identity 3×3 rotation and position (0, y, 0). hanimNodeCount follows the nodes array,
 * so the default empty table has count 0.
 */
internal fun frame(i: Int, parent: Int, name: String?, boneId: Int? = null, y: Float = 0f, nodes: IntArray = intArrayOf()) =
    Frame(i, parent, floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f), floatArrayOf(0f, y, 0f), 0).apply {
        this.name = name; this.boneId = boneId; hanimNodeIds = nodes; hanimNodeCount = nodes.size
    }

/** clump frame, Root bone (HAnim table [0, 1]) and Bone one unit up; two bones bound where the frames are. */
internal fun skinnedModel(
    frames: List<Frame> = listOf(frame(0, -1, "clump"), frame(1, 0, "Root", 0, nodes = intArrayOf(0, 1)), frame(2, 1, "Bone", 1, 1f)),
    tris: IntArray = intArrayOf(0, 1, 2),
    triMat: IntArray = intArrayOf(0),
    positions: FloatArray = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f),
    boneIdx: ByteArray = byteArrayOf(0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0),
    weights: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, .5f, .5f, 0f, 0f),
    binMeshes: List<BinMesh>? = null,
    atomics: List<Atomic> = listOf(Atomic(0, 0, 5)),
): DffModel {
    // A 4×4 identity as 16 floats.
    val identity = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    // Two inverse bind matrices. The second sets element 13 to -1, which binds bone 1 one unit up
    // to match the Bone frame at y=1.
    val inverse = identity + identity.copyOf().also { it[13] = -1f }
    // Bone indices and weights hold four slots per vertex, 12 entries for the three vertices.
    val skin = Skin(2, 2, intArrayOf(0, 1), boneIdx, weights, inverse)
    // Three vertices and tris.size / 3 triangles. The nine floats after the positions are (0, 0,
    // 1) per vertex, and the six after those give two per vertex.
    val g = Geometry(DffWriter.geometryFlags(textured = true, normals = true), 3, tris.size / 3, positions,
        FloatArray(9) { if (it % 3 == 2) 1f else 0f }, floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f), false, 1,
        tris, triMat, listOf(Material(-1, "tex", null)), skin, binMeshes)
    return DffModel(DffWriter.RW_VERSION, frames, listOf(g), atomics)
}
