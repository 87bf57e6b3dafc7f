/*
 * build picks the geometry through geometryIndex and the atomic's world transform through
 * BindPose, then buildGeometry makes four passes: transformed vertices with normals and bounds,
 * triangle indices regrouped per material, wireframe edges, and skeleton lines with joint
 * positions. computeNormals runs only when the geometry has no normals, and frameWorldPositions
 * supplies frame origins when there is no skin. Rotations are nine floats in row order applied to
 * row vectors, so a point p becomes p·R plus a translation.
 */
package zen.gtasaskinstudio.app.scene

import kotlin.math.max
import kotlin.math.sqrt

import zen.gtasaskinstudio.app.rw.DffModel
import zen.gtasaskinstudio.app.rw.Frame
import zen.gtasaskinstudio.app.rw.Geometry

/**
 * Turns a decoded [DffModel] into GPU-ready buffers. Picks the first atomic's geometry, lays every
 * vertex in one buffer baked with the atomic frame's world matrix, emits triangles plus
 * display-only edge/skeleton lines, and splits the indexed mesh into one consecutive range per
 * material so each piece draws with its own texture. Also reports the bounding centre and radius.
 */
object SceneBuilder {

    /** The geometry index shown in the viewport — the first atomic's geometry (0 if the atomic
     *  is missing or its geometry index is out of range). */
    fun geometryIndex(model: DffModel): Int {
        val ai = model.atomics.firstOrNull()?.geometry ?: return 0
        return ai.takeIf { it in model.geometries.indices } ?: 0
    }

    /** Model-space buffers for the atomic geometry. */
    fun build(model: DffModel): SceneBuffers {
        val frameIdx = model.atomics.firstOrNull()?.frame ?: -1
        return buildGeometry(model.geometries[geometryIndex(model)], model,
            BindPose.frameWorld(model, frameIdx))
    }

    private fun buildGeometry(g: Geometry, model: DffModel, atomic: BindPose.World): SceneBuffers {
        val frames = model.frames
        val n = g.vertexCount

        // Stored per-vertex normals are rotated as directions; computed only when the geometry carries none.
        val srcNormals = g.normals ?: computeNormals(g)
        // Normals use only this rotation, never the translation, and are not renormalised
        // afterwards.
        val R = atomic.rot
        val wp = FloatArray(3)

        // Per-vertex UVs, passed through parallel to positions.
        val uvs = FloatArray(n * 2)
        // UVs are copied only when the source holds at least two floats per vertex; otherwise
        // every vertex keeps (0, 0).
        g.uv?.let { uv -> if (uv.size >= n * 2) System.arraycopy(uv, 0, uvs, 0, n * 2) }

        val verts = FloatArray(n * 6)
        var mnX = Float.POSITIVE_INFINITY; var mnY = Float.POSITIVE_INFINITY; var mnZ = Float.POSITIVE_INFINITY
        var mxX = Float.NEGATIVE_INFINITY; var mxY = Float.NEGATIVE_INFINITY; var mxZ = Float.NEGATIVE_INFINITY
        for (i in 0 until n) {
            val px = g.positions[i * 3]; val py = g.positions[i * 3 + 1]; val pz = g.positions[i * 3 + 2]
            atomic.point(px, py, pz, wp, 0)
            val wx = wp[0]; val wy = wp[1]; val wz = wp[2]
            verts[i * 6] = wx; verts[i * 6 + 1] = wy; verts[i * 6 + 2] = wz
            val a = srcNormals[i * 3]; val b = srcNormals[i * 3 + 1]; val c = srcNormals[i * 3 + 2]
            // The normal (a, b, c) is multiplied as a row vector by R, so x' = a·R[0] + b·R[3] +
            // c·R[6]; with R the identity it passes through unchanged.
            verts[i * 6 + 3] = R[0] * a + R[3] * b + R[6] * c
            verts[i * 6 + 4] = R[1] * a + R[4] * b + R[7] * c
            verts[i * 6 + 5] = R[2] * a + R[5] * b + R[8] * c
            if (wx < mnX) mnX = wx; if (wx > mxX) mxX = wx
            if (wy < mnY) mnY = wy; if (wy > mxY) mxY = wy
            if (wz < mnZ) mnZ = wz; if (wz > mxZ) mxZ = wz
        }
        // An empty model would leave infinite bounds; collapse them to the origin.
        if (n == 0) { mnX = 0f; mnY = 0f; mnZ = 0f; mxX = 0f; mxY = 0f; mxZ = 0f }
        // The centre is the box midpoint and the radius is half its diagonal, floored at 1e-3 so a
        // single point still gives a nonzero radius. For example, x in [-1, 1], y in [0, 2] and z
        // fixed at 0 give centre (0, 1, 0) and radius √8 / 2 ≈ 1.41.
        val cx = (mnX + mxX) / 2f; val cy = (mnY + mxY) / 2f; val cz = (mnZ + mxZ) / 2f
        val dx = mxX - mnX; val dy = mxY - mnY; val dz = mxZ - mnZ
        val radius = max(sqrt(dx * dx + dy * dy + dz * dz) / 2f, 1e-3f)

        // Group triangles by material, laying each material's tris in its OWN consecutive index
        // range so a single draw call per material can sample that material's texture.
        // Use the BinMesh split layout when present; otherwise partition triangles by material.
        val matCount = max(g.materials.size, 1)
        val meshes = g.binMeshes
        val draws = ArrayList<MeshDraw>()
        val indices: ShortArray
        // Meshes are copied back to back in stored order, and each non-empty one becomes a draw
        // starting where its indices landed (w minus its size).
        if (meshes != null) {
            var total = 0
            for (m in meshes) total += m.indices.size
            indices = ShortArray(total)
            var w = 0
            for (m in meshes) {
                if (m.indices.isEmpty()) continue
                for (v in m.indices) indices[w++] = v.toShort()
                draws.add(MeshDraw(m.materialIndex.coerceIn(0, matCount - 1), w - m.indices.size, m.indices.size))
            }
        } else {
            // The fallback is a counting sort: count triangles per material, turn the counts into
            // start offsets of three indices per triangle, then scatter each triangle at its
            // material's cursor, so order within a material is kept.
            val counts = IntArray(matCount)
            for (t in 0 until g.triangleCount) counts[g.triMaterial[t].coerceIn(0, matCount - 1)]++
            val roff = IntArray(matCount)
            var off = 0
            // For example, triMaterial [1, 0, 1] with two materials gives counts [1, 2] and roff
            // [0, 3]. Triangle 1 lands at 0..2, triangles 0 and 2 at 3..8, and the draws are (0,
            // 0, 3) and (1, 3, 6).
            for (m in 0 until matCount) { roff[m] = off; off += counts[m] * 3 }
            indices = ShortArray(g.triangleCount * 3)
            val cursor = roff.copyOf()
            for (t in 0 until g.triangleCount) {
                val m = g.triMaterial[t].coerceIn(0, matCount - 1)
                val w = cursor[m]
                indices[w] = g.triIndices[t * 3].toShort()
                indices[w + 1] = g.triIndices[t * 3 + 1].toShort()
                indices[w + 2] = g.triIndices[t * 3 + 2].toShort()
                cursor[m] = w + 3
            }
            for (m in 0 until matCount) {
                if (counts[m] > 0) draws.add(MeshDraw(m, roff[m], counts[m] * 3))
            }
        }

        // Triangle edge wireframe.
        val wire = ShortArray(g.triangleCount * 6)
        // Each triangle emits edges a-b, b-c and c-a as six line indices, so an edge shared by two
        // triangles appears twice.
        for (t in 0 until g.triangleCount) {
            val a = g.triIndices[t * 3].toShort(); val b = g.triIndices[t * 3 + 1].toShort(); val c = g.triIndices[t * 3 + 2].toShort()
            val o = t * 6
            wire[o] = a; wire[o + 1] = b; wire[o + 2] = b; wire[o + 3] = c; wire[o + 4] = c; wire[o + 5] = a
        }

        // Skinned models: joints sit at the skin's bind-pose bone positions; each bone maps to a frame.
        val sk = g.skin
        // boneMap is read as one frame index per bone, with a negative entry meaning no frame;
        // such a bone still gets a joint position but never a line.
        val boneMap = if (sk != null) BindPose.boneFrames(model, sk) else null

        val lines = ArrayList<Float>()
        val framePos: FloatArray
        if (sk != null && boneMap != null) {
            val bind = BindPose.bonePositions(sk)
            framePos = FloatArray(sk.numBones * 3)
            for (i in 0 until sk.numBones) atomic.point(bind[i * 3], bind[i * 3 + 1], bind[i * 3 + 2], framePos, i * 3)
            // Frame index → first bone that sits on it.
            val boneOfFrame = HashMap<Int, Int>()
            for (i in boneMap.indices) if (boneMap[i] >= 0) boneOfFrame.putIfAbsent(boneMap[i], i)
            for (b in boneMap.indices) {
                if (boneMap[b] < 0) continue
                // Walk up the frame hierarchy to the nearest ancestor frame carrying a bone (guarded against cycles).
                var p = frames[boneMap[b]].parent
                var guard = 0
                // The walk stops at a negative or out-of-range parent, at a frame owning a bone,
                // or once guard passes the frame count, so a parent cycle cannot loop forever.
                while (p >= 0 && p < frames.size && !boneOfFrame.containsKey(p) && guard++ <= frames.size) {
                    p = frames[p].parent
                }
                // A bone with no boned ancestor is a root and draws no line, and a walk that ends
                // back on this same bone is skipped.
                val pb = boneOfFrame[p] ?: continue
                if (pb == b) continue
                for (u in 0..2) lines.add(framePos[pb * 3 + u])
                for (u in 0..2) lines.add(framePos[b * 3 + u])
            }
        } else {
            // Without skin bones, draw the DFF frame hierarchy.
            framePos = frameWorldPositions(frames)
            for (f in frames) {
                if (f.parent < 0 || f.parent >= frames.size || f.parent == f.index) continue
                for (u in 0..2) lines.add(framePos[f.parent * 3 + u])
                for (u in 0..2) lines.add(framePos[f.index * 3 + u])
            }
        }

        // viewUp is not passed, so it keeps its default of 2; materialNames has one texture name
        // per material, in material order.
        return SceneBuffers(
            vertices = verts, vertexCount = n, indices = indices, draws = draws,
            wireIndices = wire, skeletonLines = lines.toFloatArray(),
            center = floatArrayOf(cx, cy, cz), radius = radius,
            materialNames = g.materials.map { it.textureName },
            framePositions = framePos,
            uvs = uvs,
        )
    }

    /** Smooth per-vertex normals from the summed face normals of the adjacent triangles. */
    private fun computeNormals(g: Geometry): FloatArray {
        val n = g.vertexCount
        val out = FloatArray(n * 3)
        for (t in 0 until g.triangleCount) {
            val a = g.triIndices[t * 3]; val b = g.triIndices[t * 3 + 1]; val c = g.triIndices[t * 3 + 2]
            if (a !in 0 until n || b !in 0 until n || c !in 0 until n) continue
            val ux = g.positions[b * 3] - g.positions[a * 3]
            val uy = g.positions[b * 3 + 1] - g.positions[a * 3 + 1]
            val uz = g.positions[b * 3 + 2] - g.positions[a * 3 + 2]
            val vx = g.positions[c * 3] - g.positions[a * 3]
            val vy = g.positions[c * 3 + 1] - g.positions[a * 3 + 1]
            val vz = g.positions[c * 3 + 2] - g.positions[a * 3 + 2]
            // The cross product (b-a)×(c-a) is left unnormalised, so larger triangles weigh more
            // in the sum. For example, a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1).
            val nx = uy * vz - uz * vy
            val ny = uz * vx - ux * vz
            val nz = ux * vy - uy * vx
            for (v in intArrayOf(a, b, c)) {
                out[v * 3] += nx; out[v * 3 + 1] += ny; out[v * 3 + 2] += nz
            }
        }
        for (i in 0 until n) {
            val l = sqrt(out[i * 3] * out[i * 3] + out[i * 3 + 1] * out[i * 3 + 1] + out[i * 3 + 2] * out[i * 3 + 2])
            if (l > 1e-12f) { out[i * 3] /= l; out[i * 3 + 1] /= l; out[i * 3 + 2] /= l }
            else out[i * 3 + 2] = 1f // degenerate: fall back to +Z
        }
        return out
    }

    /** World-space origin of every frame, accumulating rotation + translation down the hierarchy. */
    fun frameWorldPositions(frames: List<Frame>): FloatArray {
        val n = frames.size
        val rot = FloatArray(n * 9)
        val pos = FloatArray(n * 3)
        val done = BooleanArray(n)
        // done marks frames whose world rotation and position are final, so later climbs stop at
        // them and each ancestor is composed before its descendants.
        for (start in 0 until n) {
            if (done[start]) continue
            // Climb to the root (or an already-resolved ancestor, or the cycle seed) …
            val chain = ArrayList<Int>()
            var cur = start
            // The chain.size <= n cap ends the climb when a parent cycle repeats frames, leaving a
            // chain longer than n that is flagged as cyclic.
            while (cur != -1 && !done[cur] && chain.size <= n) { chain.add(cur); cur = parentOf(frames, n, cur) }
            // … then compose back down: the seed emitted by the cut link resolves as a root.
            val cyclic = chain.size > n
            for (k in chain.indices.reversed()) {
                val i = chain[k]
                val l = frames[i].rotation; val p = frames[i].position
                // In a cyclic chain the topmost entry acts as a root; every other entry's parent
                // is either resolved just before it or already done.
                val par = if (cyclic && k == chain.size - 1) -1 else parentOf(frames, n, i)
                if (par == -1 || !done[par]) {
                    System.arraycopy(l, 0, rot, i * 9, 9); System.arraycopy(p, 0, pos, i * 3, 3)
                } else {
                    val o = par * 9
                    for (r in 0..2) for (c in 0..2)
                        // World rotation is the local rotation times the parent's world rotation,
                        // and position is the local offset rotated by the parent plus the parent's
                        // origin. For example, a parent at (0, 0, 5) with identity rotation and
                        // local (1, 0, 0) gives (1, 0, 5).
                        rot[i * 9 + r * 3 + c] = l[r * 3] * rot[o + c] + l[r * 3 + 1] * rot[o + 3 + c] + l[r * 3 + 2] * rot[o + 6 + c]
                    for (c in 0..2) pos[i * 3 + c] = p[0] * rot[o + c] + p[1] * rot[o + 3 + c] + p[2] * rot[o + 6 + c] + pos[par * 3 + c]
                }
                done[i] = true
            }
        }
        return pos
    }
    /**
     * Negative, out-of-range and self parents all collapse to -1, so those frames resolve as
     * roots.
     */
    private fun parentOf(frames: List<Frame>, n: Int, i: Int): Int { val pa = frames[i].parent; return if (pa < 0 || pa >= n || pa == i) -1 else pa }
}
