/*
 * Converts an InternalMesh into the SceneBuffers the viewport draws. build interleaves each vertex
 * position with its normal, taking the normals from the mesh or from computeNormals. It tracks the
 * bounding box to get a center and radius, and counting-sorts triangles into one contiguous index
 * range per material. Every triangle also adds three edge pairs for the wireframe. Skin and bone
 * arrays are left empty, missing UVs become zeros, and HumanoidFitter.detectUp supplies the
 * up-axis index.
 */
package zen.gtasaskinstudio.app.scene

import kotlin.math.sqrt

import zen.gtasaskinstudio.app.model.InternalMesh
import zen.gtasaskinstudio.app.rig.HumanoidFitter

/**
 * Builds OpenGL GEOMETRY from the INTERNAL mesh model ([InternalMesh]): the
 * positions / normals / UVs / index buffers / materials held by the model.
 * This lets the viewport reflect edits: the render scene is a projection of
 * the internal model.
 *
 * Vertex buffer interleaved [x,y,z,nx,ny,nz], per-material index draws,
 * wireframe line pairs, up-axis index from the detected up axis.
 *
 * Does NOT do I/O.
 */
object InternalSceneBuilder {

    /**
     * Expects positions and normals of length vertexCount*3, triangles of length triangleCount*3,
     * and every triMaterial entry inside 0 until materials.size. If any of these does not hold, an
     * array access below throws.
     */
    fun build(mesh: InternalMesh): SceneBuffers {
        val vc = mesh.vertexCount

        // ---- normals -------------------------------------------------
        val normals = mesh.normals ?: computeNormals(mesh)

        // ---- interleaved vertex buffer + bounds ----------------------
        val v = FloatArray(vc * 6)
        // Bounds start at opposite infinities so that the first vertex sets both min and max on
        // each axis.
        var minX = Float.POSITIVE_INFINITY; var minY = Float.POSITIVE_INFINITY; var minZ = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY; var maxY = Float.NEGATIVE_INFINITY; var maxZ = Float.NEGATIVE_INFINITY
        for (i in 0 until vc) {
            val px = mesh.positions[i * 3]
            val py = mesh.positions[i * 3 + 1]
            val pz = mesh.positions[i * 3 + 2]
            v[i * 6] = px; v[i * 6 + 1] = py; v[i * 6 + 2] = pz
            v[i * 6 + 3] = normals[i * 3]
            v[i * 6 + 4] = normals[i * 3 + 1]
            v[i * 6 + 5] = normals[i * 3 + 2]
            if (px < minX) minX = px; if (px > maxX) maxX = px
            if (py < minY) minY = py; if (py > maxY) maxY = py
            if (pz < minZ) minZ = pz; if (pz > maxZ) maxZ = pz
        }
        val dx = maxX - minX; val dy = maxY - minY; val dz = maxZ - minZ
        // The radius is half the bounding-box diagonal. For example, a 2×2×1 box has diagonal
        // sqrt(4+4+1)=3, so the radius is 1.5. The 0.001 floor keeps a single-point mesh from
        // producing a zero radius.
        val radius = (sqrt(dx * dx + dy * dy + dz * dz) / 2f).coerceAtLeast(0.001f)
        val center = floatArrayOf((minX + maxX) / 2f, (minY + maxY) / 2f, (minZ + maxZ) / 2f)

        // ---- index buffer grouped by material ------------------------
        val tc = mesh.triangleCount
        val matCount = mesh.materials.size
        val perMat = IntArray(matCount)
        // Counting pass: perMat holds triangles per material, and starts becomes their running sum
        // in index units (three per triangle). For example, counts [2,0,1] give starts [0,6,6], so
        // material 2's single triangle fills indices 6..8.
        for (t in 0 until tc) perMat[mesh.triMaterial[t]]++
        val starts = IntArray(matCount)
        var cur = 0
        for (m in 0 until matCount) { starts[m] = cur; cur += perMat[m] * 3 }
        val indices = ShortArray(tc * 3)
        // fillPos advances as each material's slot fills, while starts stays intact for the
        // MeshDraw ranges. Within a material, triangles keep their original order.
        val fillPos = starts.copyOf()
        // Each triangle writes edges a-b, b-c and c-a as line pairs, so an edge shared by two
        // triangles appears twice.
        val wireIndices = ShortArray(tc * 6)
        for (t in 0 until tc) {
            val a = mesh.triangles[t * 3]
            val b = mesh.triangles[t * 3 + 1]
            val c = mesh.triangles[t * 3 + 2]
            val mi = mesh.triMaterial[t]
            val p = fillPos[mi]
            // Vertex indices are narrowed to 16-bit shorts. Picking masks them with 0xFFFF to read
            // them back as unsigned.
            indices[p] = a.toShort(); indices[p + 1] = b.toShort(); indices[p + 2] = c.toShort()
            fillPos[mi] = p + 3
            wireIndices[t * 6] = a.toShort(); wireIndices[t * 6 + 1] = b.toShort()
            wireIndices[t * 6 + 2] = b.toShort(); wireIndices[t * 6 + 3] = c.toShort()
            wireIndices[t * 6 + 4] = c.toShort(); wireIndices[t * 6 + 5] = a.toShort()
        }
        val draws = ArrayList<MeshDraw>()
        for (m in 0 until matCount) {
            // Materials with no triangles get no draw, so draws can be shorter than materials and
            // each draw carries its own materialIndex.
            if (perMat[m] > 0) draws.add(MeshDraw(m, starts[m], perMat[m] * 3))
        }

        // ---- empty per-vertex/bone arrays: this builder supplies none ----
        val skeletonLines = FloatArray(0)
        val matNames = mesh.materials.map { it.textureName }
        val framePositions = FloatArray(0)

        // UVs: carry the shared channel (or zeros when unmapped) so the
        // UV buffer stays correctly sized either way.
        val uvs = mesh.uvs ?: FloatArray(vc * 2)

        // Up-axis index for the model's detected up axis.
        val up = HumanoidFitter.detectUp(mesh.positions)
        // Any detected axis other than X or Y maps to 2.
        val upIndex = when (up) {
            HumanoidFitter.Up.X -> 0
            HumanoidFitter.Up.Y -> 1
            else -> 2
        }

        return SceneBuffers(
            v,
            vc,
            indices,
            draws,
            wireIndices,
            skeletonLines,
            center,
            radius,
            matNames,
            framePositions,
            uvs,
            upIndex,
        )
    }

    /**
     * Area-weighted smooth normals from positions + triangles; vertices with a
     * degenerate accumulated normal get (0, 0, 1).
     */
    fun computeNormals(mesh: InternalMesh): FloatArray {
        // Each corner receives the unnormalized cross product of two edges, whose length is twice
        // the triangle's area. For example, edges (1,0,0) and (0,1,0) give (0,0,1). Winding order
        // fixes the direction by the right-hand rule.
        val vc = mesh.vertexCount
        val acc = FloatArray(vc * 3)
        for (t in 0 until mesh.triangleCount) {
            val i0 = mesh.triangles[t * 3]
            val i1 = mesh.triangles[t * 3 + 1]
            val i2 = mesh.triangles[t * 3 + 2]
            val e1x = mesh.positions[i1 * 3] - mesh.positions[i0 * 3]
            val e1y = mesh.positions[i1 * 3 + 1] - mesh.positions[i0 * 3 + 1]
            val e1z = mesh.positions[i1 * 3 + 2] - mesh.positions[i0 * 3 + 2]
            val e2x = mesh.positions[i2 * 3] - mesh.positions[i0 * 3]
            val e2y = mesh.positions[i2 * 3 + 1] - mesh.positions[i0 * 3 + 1]
            val e2z = mesh.positions[i2 * 3 + 2] - mesh.positions[i0 * 3 + 2]
            val nx = e1y * e2z - e1z * e2y
            val ny = e1z * e2x - e1x * e2z
            val nz = e1x * e2y - e1y * e2x
            for (idx in intArrayOf(i0, i1, i2)) {
                acc[idx * 3] += nx; acc[idx * 3 + 1] += ny; acc[idx * 3 + 2] += nz
            }
        }
        for (i in 0 until vc) {
            val x = acc[i * 3]; val y = acc[i * 3 + 1]; val z = acc[i * 3 + 2]
            val len = sqrt(x * x + y * y + z * z)
            // A vertex that no triangle references sums to zero and falls into the (0,0,1) branch.
            // So does one whose face normals cancel out.
            if (len > 1e-12f) { acc[i * 3] = x / len; acc[i * 3 + 1] = y / len; acc[i * 3 + 2] = z / len }
            else { acc[i * 3] = 0f; acc[i * 3 + 1] = 0f; acc[i * 3 + 2] = 1f }
        }
        return acc
    }
}
