/*
 * Builds the skinned GTA SA ped DFF of an export from the mesh, the auto-rig joints and the auto
 * weights. build checks the input, maps the model into GTA axes (x right, y forward, z up) around
 * the root joint at stock size, places the 33 frames of the standard rig at the joints with the
 * stock rest rotations (each limb swung onto its fitted direction when applySwing is on), and
 * makes one skinned geometry with one atomic. buildBytes then writes that model with DffWriter,
 * and a writer refusal becomes a block with the writer's two messages.
 */
package zen.gtasaskinstudio.app.export

import kotlin.math.acos
import kotlin.math.sqrt
import zen.gtasaskinstudio.app.rig.GtaRestPose
import zen.gtasaskinstudio.app.rig.GtaStandardRig
import zen.gtasaskinstudio.app.rig.PosePlayer
import zen.gtasaskinstudio.app.rig.RigBone
import zen.gtasaskinstudio.app.rw.Atomic
import zen.gtasaskinstudio.app.rw.DffModel
import zen.gtasaskinstudio.app.rw.DffWriteException
import zen.gtasaskinstudio.app.rw.DffWriter
import zen.gtasaskinstudio.app.rw.Frame
import zen.gtasaskinstudio.app.rw.Geometry
import zen.gtasaskinstudio.app.rw.Material
import zen.gtasaskinstudio.app.rw.Skin

/** Pure export: [ExportInput] → [DffModel] ([build]) → .dff bytes ([buildBytes]). */
object DffExportBuilder {

    /**
     * Bone → the child whose fitted offset aims it when the swing is applied: spine, neck, arms
     * and legs. Root, pelvis, head, hands and feet keep the stock rest rotation, because their
     * child offsets are too short or placed by proportion only.
     */
    private val AIM = mapOf(
        5 to 7, 7 to 10, 10 to 13, 11 to 22, 22 to 23, 23 to 24, 12 to 17, 17 to 18, 18 to 19,
        3 to 30, 30 to 31, 4 to 27, 27 to 28,
    )

    /**
     * The weighted bones depth-first (children in index order): the HAnim node table and the skin
     * bone order. The writer's node flags (leaf, later sibling) describe the hierarchy only in a
     * depth-first order.
     */
    private val NODES: List<RigBone> = ArrayList<RigBone>().also { out ->
        fun visit(i: Int) {
            val b = GtaStandardRig.BONES[i]
            if (b.hanimId != null) out.add(b)
            for (c in GtaStandardRig.BONES) if (c.parent == i) visit(c.index)
        }
        visit(0)
    }

    /** [build], then [DffWriter.write]; a [DffWriteException] becomes a block. */
    fun buildBytes(input: ExportInput): ExportBytesResult = when (val r = build(input)) {
        is ExportResult.Blocked -> ExportBytesResult.Blocked(r.reasons)
        is ExportResult.Success -> try {
            ExportBytesResult.Success(DffWriter.write(r.model), r.info, r.notes)
        } catch (e: DffWriteException) {
            ExportBytesResult.Blocked(listOf(ExportNote(e.idMessage, e.enMessage)))
        }
    }

    /** The skinned model of [input], or a block when the weights or the rig don't fit it. */
    fun build(input: ExportInput): ExportResult {
        val n = input.positions.size / 3
        val wr = input.weights
        if (wr.vertexCount != n || wr.bones.size != 4 * n || wr.weights.size != 4 * n) return blocked(
            "Bobot dihitung untuk ${wr.vertexCount} vertex, model punya $n.",
            "The weights are for ${wr.vertexCount} vertices, the model has $n.",
        )
        val bones = GtaStandardRig.BONES
        val byName = input.rig.joints.associateBy { it.boneName }
        val missing = bones.filter { it.name.isNotEmpty() && it.name !in byName }.map { it.name.trim() }
        if (missing.isNotEmpty()) return blocked(
            "Sendi rig tidak ada: ${missing.joinToString()}.",
            "Rig joints missing: ${missing.joinToString()}.",
        )
        // GTA axes in model space, as PosePlayer.pose builds them: x = character right,
        // y = forward, z = up.
        val up = PosePlayer.upVector(input.rig, byName)
        val lt = byName[" L Thigh"]!!; val rt = byName[" R Thigh"]!!
        val side = doubleArrayOf(lt.x - rt.x, lt.y - rt.y, lt.z - rt.z)
        val lat = unit(sub(side, mul(up, dot(side, up))))
        if (dot(lat, lat) == 0.0) return blocked(
            "Paha kiri dan kanan tidak terpisah ke samping; arah rig tidak bisa ditentukan.",
            "The left and right thighs are not apart sideways; the rig cannot be oriented.",
        )
        val axes = arrayOf(mul(lat, -1.0), cross(lat, up), up)
        val scale = PosePlayer.modelScale(byName)
        val root = byName["Root"]!!
        // Model point → GTA point around the root joint, at stock size.
        fun gta(x: Double, y: Double, z: Double) = DoubleArray(3) { k ->
            (axes[k][0] * (x - root.x) + axes[k][1] * (y - root.y) + axes[k][2] * (z - root.z)) / scale
        }

        // Joint world positions; frame 0 stays at the origin.
        val pos = Array(bones.size) { i ->
            if (i == 0) DoubleArray(3) else byName[bones[i].name]!!.let { gta(it.x, it.y, it.z) }
        }
        // World (wm) and local rotations as column-vector matrices, parents before children.
        val wm = Array(bones.size) { doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0) }
        val local = Array(bones.size) { wm[it].copyOf() }
        val swing = LinkedHashMap<String, Double>()
        for (i in 1 until bones.size) {
            val p = bones[i].parent
            val q = GtaRestPose.REST_Q[i].copyOf()
            val qn = sqrt(q.sumOf { it * it })
            if (qn > 1e-9) { for (c in 0..3) q[c] /= qn; local[i] = PosePlayer.matrix(q) }
            wm[i] = mat(wm[p], local[i])
            val c = AIM[i]
            if (input.applySwing && c != null) {
                // The fitted child offset in this bone's rest frame against the stock direction;
                // the swing turns the frame so that the offset lies along the stock direction.
                val d = unit(tmul(wm[i], sub(pos[c], pos[i])))
                val s = unit(GtaRestPose.DIR[c])
                if (dot(d, d) > 0.0 && dot(s, s) > 0.0) {
                    swing[bones[i].name.trim()] = Math.toDegrees(acos(dot(s, d).coerceIn(-1.0, 1.0)))
                    local[i] = mat(local[i], PosePlayer.matrix(PosePlayer.arc(s, d)))
                    wm[i] = mat(wm[p], local[i])
                }
            }
        }

        val frames = bones.map { b ->
            val i = b.index
            val lp = if (i == 0) DoubleArray(3) else tmul(wm[b.parent], sub(pos[i], pos[b.parent]))
            // RenderWare stores row vectors: the frame rotation is the transposed local matrix.
            Frame(i, b.parent, FloatArray(9) { local[i][(it % 3) * 3 + it / 3].toFloat() },
                FloatArray(3) { lp[it].toFloat() }, 0).apply {
                name = b.name.ifEmpty { null }
                boneId = b.hanimId
                if (b === NODES[0]) {
                    hanimNodeIds = IntArray(NODES.size) { NODES[it].hanimId!! }
                    hanimNodeCount = NODES.size
                }
            }
        }

        // Inverse bind matrix per skin bone (row vectors): rotation wm, translation -t·wm.
        val inv = FloatArray(NODES.size * 16)
        NODES.forEachIndexed { s, b ->
            val m = wm[b.index]; val t = pos[b.index]; val o = s * 16
            for (r in 0..2) for (k in 0..2) inv[o + r * 4 + k] = m[r * 3 + k].toFloat()
            for (k in 0..2) inv[o + 12 + k] = (-(t[0] * m[k] + t[1] * m[3 + k] + t[2] * m[6 + k])).toFloat()
            inv[o + 15] = 1f
        }
        // Rig (template) indices → skin bone order; empty slots (weight 0) point at skin bone 0.
        val skinOf = IntArray(bones.size) { -1 }
        NODES.forEachIndexed { s, b -> skinOf[b.index] = s }
        val idx = ByteArray(4 * n)
        val used = BooleanArray(NODES.size)
        var maxW = 1
        for (v in 0 until n) {
            var k = 0
            for (s in 0..3) {
                val sb = skinOf.getOrElse(wr.bones[v * 4 + s]) { -1 }.coerceAtLeast(0)
                idx[v * 4 + s] = sb.toByte()
                if (wr.weights[v * 4 + s] > 0f) { used[sb] = true; k++ }
            }
            if (k > maxW) maxW = k
        }
        val skin = Skin(NODES.size, maxW, used.indices.filter { used[it] }.toIntArray(), idx, wr.weights.copyOf(), inv)

        val p = input.positions
        val positions = FloatArray(3 * n)
        for (v in 0 until n) {
            val g = gta(p[v * 3].toDouble(), p[v * 3 + 1].toDouble(), p[v * 3 + 2].toDouble())
            for (k in 0..2) positions[v * 3 + k] = g[k].toFloat()
        }
        // Normals turn with the axes but are not scaled.
        val normals = input.normals?.let { nr ->
            FloatArray(nr.size / 3 * 3) { j ->
                val o = j / 3 * 3; val a = axes[j % 3]
                (a[0] * nr[o] + a[1] * nr[o + 1] + a[2] * nr[o + 2]).toFloat()
            }
        }
        val geometry = Geometry(
            DffWriter.geometryFlags(textured = input.uvs != null, normals = normals != null),
            n, input.triangles.size / 3, positions, normals, input.uvs, false,
            if (input.uvs != null) 1 else 0, input.triangles, input.triMaterial,
            input.textureNames.map { Material(-1, it, null) }, skin, null,
        )
        val model = DffModel(DffWriter.RW_VERSION, frames, listOf(geometry),
            listOf(Atomic(0, 0, DffWriter.ATOMIC_FLAGS_DEFAULT)))
        val worst = swing.maxByOrNull { it.value }
        return ExportResult.Success(model, ExportInfo(scale, worst?.value ?: 0.0, worst?.key ?: "", swing), emptyList())
    }

    private fun blocked(id: String, en: String) = ExportResult.Blocked(listOf(ExportNote(id, en)))

    // ── math (DoubleArray(3) vectors, row-major 3x3 column-vector matrices, wxyz quaternions) ──

    private fun sub(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])
    private fun mul(a: DoubleArray, k: Double) = doubleArrayOf(a[0] * k, a[1] * k, a[2] * k)
    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    private fun cross(a: DoubleArray, b: DoubleArray) =
        doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    /** Unit vector, or zero for a near-zero one. */
    private fun unit(a: DoubleArray): DoubleArray {
        val l = sqrt(dot(a, a))
        return if (l < 1e-9) DoubleArray(3) else mul(a, 1.0 / l)
    }

    private fun mat(a: DoubleArray, b: DoubleArray) = DoubleArray(9) { e ->
        val r = e / 3; val c = e % 3
        a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c]
    }

    /** mᵀ·v: a world vector into the frame of rotation m. */
    private fun tmul(m: DoubleArray, v: DoubleArray) = DoubleArray(3) { c -> m[c] * v[0] + m[3 + c] * v[1] + m[6 + c] * v[2] }
}
