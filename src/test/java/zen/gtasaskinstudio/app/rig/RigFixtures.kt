/*
 * Shared test inputs built in code: a box humanoid (Y up, facing +Z, left at +X, 1.8 tall, arms
 * out) as positions, triangles, OBJ text or scene buffers, and ANP3 animation files.
 */
package zen.gtasaskinstudio.app.rig

import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt
import zen.gtasaskinstudio.app.scene.MeshDraw
import zen.gtasaskinstudio.app.scene.SceneBuffers

object RigFixtures {

    class Mesh(val positions: FloatArray, val triangles: IntArray) {
        val count get() = positions.size / 3

        /** px, py, pz, nx, ny, nz per vertex; the normal points away from the mesh's vertical axis. */
        fun interleaved(): FloatArray = FloatArray(count * 6) { i ->
            val v = i / 6; val c = i % 6
            if (c < 3) positions[v * 3 + c] else {
                val x = positions[v * 3]; val z = positions[v * 3 + 2]; val l = sqrt(x * x + z * z).coerceAtLeast(1e-6f)
                when (c) { 3 -> x / l; 5 -> z / l; else -> 0f }
            }
        }

        fun obj(): String = buildString {
            for (v in 0 until count) append("v ${positions[v * 3]} ${positions[v * 3 + 1]} ${positions[v * 3 + 2]}\n")
            for (t in triangles.indices step 3) append("f ${triangles[t] + 1} ${triangles[t + 1] + 1} ${triangles[t + 2] + 1}\n")
        }

        fun scene(): SceneBuffers {
            val idx = ShortArray(triangles.size) { triangles[it].toShort() }
            val edges = AutoWeights.edgesFromTriangles(triangles)
            return SceneBuffers(interleaved(), count, idx, listOf(MeshDraw(0, 0, idx.size)),
                ShortArray(edges.size) { edges[it].toShort() }, FloatArray(0), floatArrayOf(0f, 0.9f, 0f), 1f,
                listOf("skin"), FloatArray(0), viewUp = 1)
        }
    }

    /** Boxes for legs, feet (reaching forward, toward [face] · Z), body, head and arms. Without
     *  [feet] the legs end flat. */
    fun humanoid(face: Float = 1f, feet: Boolean = true): Mesh {
        val p = ArrayList<Float>(); val t = ArrayList<Int>()
        fun box(x0: Float, x1: Float, y0: Float, y1: Float, z0: Float, z1: Float, slices: Int) {
            val lo = floatArrayOf(x0, y0, z0 * face); val hi = floatArrayOf(x1, y1, z1 * face)
            val ext = FloatArray(3) { hi[it] - lo[it] }
            val a = (0..2).maxBy { kotlin.math.abs(ext[it]) }; val b = (a + 1) % 3; val c = (a + 2) % 3
            val base = p.size / 3
            for (s in 0..slices) for (k in 0 until 4) {
                val q = FloatArray(3)
                q[a] = lo[a] + ext[a] * s / slices
                q[b] = if (k == 1 || k == 2) hi[b] else lo[b]
                q[c] = if (k >= 2) hi[c] else lo[c]
                q.forEach { p.add(it) }
            }
            for (s in 0 until slices) for (k in 0 until 4) {
                val i0 = base + s * 4 + k; val i1 = base + s * 4 + (k + 1) % 4
                t.addAll(listOf(i0, i1, i1 + 4, i0, i1 + 4, i0 + 4))
            }
            val top = base + slices * 4
            t.addAll(listOf(base, base + 2, base + 1, base, base + 3, base + 2, top, top + 1, top + 2, top, top + 2, top + 3))
        }
        for (sx in floatArrayOf(1f, -1f)) {
            box(0.04f * sx, 0.16f * sx, 0.08f, 0.88f, -0.07f, 0.07f, 8)
            if (feet) box(0.04f * sx, 0.16f * sx, 0f, 0.08f, -0.07f, 0.2f, 3)
            else box(0.04f * sx, 0.16f * sx, 0f, 0.08f, -0.07f, 0.07f, 1)
            box(0.18f * sx, 0.85f * sx, 1.35f, 1.45f, -0.05f, 0.05f, 8)
        }
        box(-0.18f, 0.18f, 0.88f, 1.5f, -0.1f, 0.1f, 6)
        box(-0.09f, 0.09f, 1.5f, 1.8f, -0.1f, 0.1f, 3)
        return Mesh(p.toFloatArray(), t.toIntArray())
    }

    /** One IFP track. Each frame is x, y, z, w, time in seconds, and for type 4 tx, ty, tz. */
    class Track(val name: String, val boneId: Long, val type: Int, vararg val frames: FloatArray)

    /** An ANP3 file holding [anims] (name to tracks) in order. */
    fun anp3(fileName: String, vararg anims: Pair<String, List<Track>>): ByteArray {
        val out = ByteArrayOutputStream()
        fun u32(v: Long) { for (i in 0 until 4) out.write((v shr (8 * i)).toInt() and 0xFF) }
        fun s16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }
        fun name(s: String) { val b = s.toByteArray(Charsets.ISO_8859_1); out.write(b); repeat(24 - b.size) { out.write(0) } }
        out.write("ANP3".toByteArray()); u32(0); name(fileName); u32(anims.size.toLong())
        for ((animName, tracks) in anims) {
            name(animName); u32(tracks.size.toLong()); u32(0); u32(1)
            for (tr in tracks) {
                name(tr.name); u32(tr.type.toLong()); u32(tr.frames.size.toLong()); u32(tr.boneId)
                for (f in tr.frames) {
                    for (c in 0..3) s16((f[c] * 4096).roundToInt())
                    s16((f[4] * 60).roundToInt())
                    if (tr.type == 4) for (c in 5..7) s16((f[c] * 1024).roundToInt())
                }
            }
        }
        return out.toByteArray()
    }

    /** Two animations: a walk with a pelvis translation track, then IDLE_stance. */
    fun pedIfp(): ByteArray = anp3(
        "ped",
        "walk_civi" to listOf(
            Track(" Pelvis", 1, 4, floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 0.5f), floatArrayOf(0f, 0f, 0.5f, 0.75f, 0.5f, 0.25f, 0f, 0.5f)),
            Track(" L Thigh", 41, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f)),
            Track("Head", 5, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f)),
        ),
        "IDLE_stance" to listOf(
            Track(" Pelvis", 1, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f)),
            Track(" Head", 5, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f), floatArrayOf(0f, 0.25f, 0f, 0.75f, 1f)),
            Track("Prop", 999, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f)),
            Track("Cam", 0xFFFFFFFFL, 3, floatArrayOf(0f, 0f, 0f, 1f, 0f)),
        ),
    )
}
