package zen.gtasaskinstudio.app.model

/**
 * Format-neutral mesh. Invariants are enforced in the constructor.
 */
class InternalMesh(
    /** xyz triples; length is a multiple of 3. */
    val positions: FloatArray,
    /** xyz triples matching positions, or null when absent. */
    val normals: FloatArray?,
    /** uv pairs matching positions, or null when absent. */
    val uvs: FloatArray?,
    /** Triangle index triples; length is a multiple of 3. */
    val triangles: IntArray,
    /** Each triangle's material index; length equals triangles.size / 3. */
    val triMaterial: IntArray,
    /** Non-empty list of materials. */
    val materials: List<InternalMaterial>,
) {
    val vertexCount: Int get() = positions.size / 3
    val triangleCount: Int get() = triangles.size / 3

    init {
        require(positions.size % 3 == 0) { "positions must be xyz triples" }
        require(vertexCount in 1..MAX_VERTICES) { "vertexCount=$vertexCount" }
        require(triangles.size % 3 == 0) { "triangles must be index triples" }
        require(triMaterial.size == triangleCount) { "one material per triangle" }
        if (normals != null) require(normals.size == vertexCount * 3) { "normals size" }
        if (uvs != null) require(uvs.size == vertexCount * 2) { "" }
        require(materials.isNotEmpty()) { "at least one material" }
        for (i in triangles) require(i in 0 until vertexCount) { "triangle index $i out of range" }
        for (m in triMaterial) require(m in 0 until materials.size) { "material $m out of range" }
    }

    companion object {
        /** Maximum vertex count of a mesh. */
        const val MAX_VERTICES = 65535
    }
}
