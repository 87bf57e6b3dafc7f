/*
 * Finds which material's triangle lies under a touch point. pickMaterial inverts the MVP and
 * unprojects the point at the near and far depths, which gives a ray in the vertices' own
 * coordinate space. It then runs rayTriangle on every triangle of every draw and keeps the
 * material of the closest hit. invert uses Gauss-Jordan elimination in double precision, and dot
 * and cross are the vector helpers.
 */
package zen.gtasaskinstudio.app.scene

import kotlin.math.abs

/**
 * Viewport picking — pure JVM math, no Android types.
 * Maps a touch point (normalized device coordinates, the same NDC the MVP
 * projects into) back to the MATERIAL whose triangle is under the cursor.
 */
object Picking {

    /** 4×4 matrix inverse (column-major, m[c*4+r]); null if singular. */
    fun invert(m: FloatArray): FloatArray? {
        // Gauss-Jordan su matrice aumentata in double per stabilità.
        val a = Array(4) { r -> DoubleArray(8) { c -> if (c < 4) m[c * 4 + r].toDouble() else if (c - 4 == r) 1.0 else 0.0 } }
        // For each column, the row with the largest absolute entry is swapped in and scaled so the
        // pivot becomes 1. That column is then cleared from every other row. After four columns
        // the left half is the identity and the right half holds the inverse. A pivot below 1e-12
        // is treated as singular.
        for (col in 0 until 4) {
            // Partial pivot.
            var pivot = col
            for (r in col + 1 until 4) if (abs(a[r][col]) > abs(a[pivot][col])) pivot = r
            if (abs(a[pivot][col]) < 1e-12) return null
            if (pivot != col) { val t = a[pivot]; a[pivot] = a[col]; a[col] = t }
            val p = a[col][col]
            for (c in 0 until 8) a[col][c] /= p
            for (r in 0 until 4) {
                if (r != col) {
                    val f = a[r][col]
                    if (f != 0.0) for (c in 0 until 8) a[r][c] -= f * a[col][c]
                }
            }
        }
        val out = FloatArray(16)
        // Row r, column c of the right half is written back column-major at c*4+r, mirroring how
        // the input was read.
        for (r in 0 until 4) for (c in 0 until 4) out[c * 4 + r] = a[r][c + 4].toFloat()
        return out
    }

    /**
     * Material index under the cursor (nearest triangle along the pick ray),
     * or null when the ray hits nothing. Uses the [SceneBuffers] buffers:
     * interleaved 6-float vertices, u16 indices grouped per material.
     *
     * @param mvp column-major 4×4 = projection × view × model
     */
    fun pickMaterial(scene: SceneBuffers, mvp: FloatArray, nx: Float, ny: Float): Int? {
        val inv = invert(mvp) ?: return null
        // Unproject con w=1. Z è la profondità NDC (−1 near … +1 far).
        fun unproject(nz: Double): DoubleArray {
            val v = doubleArrayOf(nx.toDouble(), ny.toDouble(), nz, 1.0)
            val out = DoubleArray(4)
            for (r in 0 until 4) {
                var s = 0.0
                for (c in 0 until 4) s += inv[c * 4 + r] * v[c]
                out[r] = s
            }
            // Perspective divide. A w near zero is replaced by 1 rather than divided by.
            val w = if (abs(out[3]) < 1e-12) 1.0 else out[3]
            return doubleArrayOf(out[0] / w, out[1] / w, out[2] / w)
        }
        val nearP = unproject(-1.0)
        val farP = unproject(1.0)
        // dir spans from the near point to the far point, so t from rayTriangle is a fraction of
        // that span (0 at near, 1 at far). Comparing t values across triangles still orders hits
        // by depth.
        val dir = DoubleArray(3) { farP[it] - nearP[it] }

        var bestT = Double.MAX_VALUE
        var bestMat: Int? = null
        val vbuf = scene.vertices
        val ibuf = scene.indices
        for (draw in scene.draws) {
            // end is clamped to the index buffer length, and the loop needs three indices, so any
            // trailing partial triangle is skipped. Triangles whose vertex offsets fall outside
            // the vertex buffer are skipped as well.
            val end = minOf(draw.start + draw.count, ibuf.size)
            var i = draw.start
            while (i + 2 < end) {
                val i0 = (ibuf[i].toInt() and 0xFFFF)
                val i1 = (ibuf[i + 1].toInt() and 0xFFFF)
                val i2 = (ibuf[i + 2].toInt() and 0xFFFF)
                // Vertici interleaved a 6 float: x,y,z,nx,ny,nz.
                val o0 = i0 * 6; val o1 = i1 * 6; val o2 = i2 * 6
                if (o0 + 2 >= vbuf.size || o1 + 2 >= vbuf.size || o2 + 2 >= vbuf.size) { i += 3; continue }
                val t = rayTriangle(nearP, dir, vbuf, o0, o1, o2)
                // The strict comparison keeps the earlier draw's material when two hits tie.
                if (t != null && t < bestT) { bestT = t; bestMat = draw.materialIndex }
                i += 3
            }
        }
        return bestMat
    }

    /** Möller–Trumbore; null se nessun hit con t ≥ 0, altrimenti la distanza t lungo dir. */
    private fun rayTriangle(o: DoubleArray, d: DoubleArray, v: FloatArray, a: Int, b: Int, c: Int): Double? {
        val e1 = DoubleArray(3) { v[b + it].toDouble() - v[a + it] }
        val e2 = DoubleArray(3) { v[c + it].toDouble() - v[a + it] }
        val p = cross(d, e2)
        val det = dot(e1, p)
        if (abs(det) < 1e-12) return null
        val inv = 1.0 / det
        val s = DoubleArray(3) { o[it] - v[a + it] }
        val u = dot(s, p) * inv
        if (u < 0.0 || u > 1.0) return null
        val q = cross(s, e1)
        val vv = dot(d, q) * inv
        if (vv < 0.0 || u + vv > 1.0) return null
        val t = dot(e2, q) * inv
        return if (t >= 0.0) t else null
    }

    private fun dot(x: DoubleArray, y: DoubleArray) = x[0] * y[0] + x[1] * y[1] + x[2] * y[2]

    private fun cross(x: DoubleArray, y: DoubleArray) = doubleArrayOf(
        x[1] * y[2] - x[2] * y[1],
        x[2] * y[0] - x[0] * y[2],
        x[0] * y[1] - x[1] * y[0],
    )
}
