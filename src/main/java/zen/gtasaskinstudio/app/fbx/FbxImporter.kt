/*
 * Turns binary FBX bytes into one InternalMesh. parse rejects oversized input, hands the bytes to
 * FbxBinaryReader, and build walks the resulting node tree. build indexes the Connections links
 * and the Model, Material and Texture objects, then turns every Mesh geometry into a Part through
 * buildPart, placed by its model's world transform times that model's geometric offset. The parts
 * are concatenated into flat arrays with triangle indices rebased, and materials are deduplicated
 * by diffuse texture stem or by material id. Every error is thrown through fail and caught in
 * parse, so callers only ever get Success or Failure.
 */
package zen.gtasaskinstudio.app.fbx

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import zen.gtasaskinstudio.app.model.InternalMaterial
import zen.gtasaskinstudio.app.model.InternalMesh
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.IssueCode
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.rw.Severity

/**
 * FBX to InternalMesh importer.
 *
 * Every failure returns FbxParseResult.Failure. No partial mesh is exposed.
 */
object FbxImporter {

    /**
     * Input larger than this is rejected before any parsing starts.
     */
    private const val MAX_INPUT_BYTES = Limits.MAX_FILE_BYTES
    /**
     * Caps the combined vertex count over all parts; buildPart also stops a single part as soon as
     * it reaches this count.
     */
    private const val MAX_STORED_VERTICES = InternalMesh.MAX_VERTICES
    /**
     * Caps the combined triangle count after fan triangulation.
     */
    private const val MAX_STORED_FACES = Limits.MAX_TRIANGLES

    /** Parses FBX bytes and returns a parsed mesh or an issue list. */
    fun parse(bytes: ByteArray): FbxParseResult {
        if (bytes.size > MAX_INPUT_BYTES) {
            return FbxParseResult.Failure(
                listOf(Issue(Severity.ERROR, IssueCode.FILE_TOO_LARGE, -1, bytes.size.toString()))
            )
        }
        // fail throws FbxFailure carrying a prepared Issue; any other RuntimeException, such as a
        // bad index or cast deep in the tree, is reported as UNEXPECTED_STRUCTURE with only its
        // class name.
        return try {
            build(FbxBinaryReader.read(bytes))
        } catch (failure: FbxFailure) {
            // Only the failure's single issue is reported; issues gathered before the throw are
            // dropped.
            FbxParseResult.Failure(listOf(failure.issue))
        } catch (e: RuntimeException) {
            // Map any other element/index failure into a stable issue.
            FbxParseResult.Failure(
                listOf(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, -1, e.javaClass.simpleName))
            )
        }
    }

    /**
     * Returning Nothing lets callers put fail after ?: or inside an if as a branch that never
     * continues; every issue raised here uses -1 for the third Issue argument.
     */
    private fun fail(code: IssueCode, detail: String): Nothing =
        throw FbxFailure(Issue(Severity.ERROR, code, -1, detail))

    private fun build(doc: FbxBinaryReader.Document): FbxParseResult {
        val issues = mutableListOf<Issue>()

        fun props(node: FbxNode) = node.props

        // A document without an Objects root fails with NO_GEOMETRY.
        val objects = doc.roots.firstOrNull { it.name == "Objects" }
            ?: fail(IssueCode.NO_GEOMETRY, "no Objects")

        // Build the Connections graph once so parenting is order-independent.
        val parentsOf = HashMap<Long, MutableList<Long>>()
        // Reverse adjacency used by materialFor to find the materials hanging under a model.
        val childrenOf = HashMap<Long, MutableList<Long>>()
        // Only object-to-object links ("OO") count here, with props laid out as kind, child id,
        // parent id; a child may collect several parents, and links without Long ids are skipped.
        doc.roots.firstOrNull { it.name == "Connections" }?.children?.forEach { c ->
            if (c.name == "C" && props(c).getOrNull(0) == "OO") {
                val child = props(c).getOrNull(1) as? Long ?: return@forEach
                val parentId = props(c).getOrNull(2) as? Long ?: return@forEach
                parentsOf.getOrPut(child) { mutableListOf() }.add(parentId)
                childrenOf.getOrPut(parentId) { mutableListOf() }.add(child)
            }
        }

        // Model nodes by id, so world transforms can walk the hierarchy.
        val models = HashMap<Long, FbxNode>()

        // Returns the first parent that is a registered Model, ignoring other parent ids. models
        // is filled by the object loop further down, so this gives null for every id if it is
        // called before that loop.
        fun modelParent(id: Long): Long? {
            val p = parentsOf[id] ?: return null
            return p.firstOrNull { models.containsKey(it) }
        }

        // Finds the P entry whose first prop is name and takes the first three Doubles after the
        // first four props. For example, P "Lcl Translation", "Lcl Translation", "", "A", 1.0,
        // 2.0, 3.0 yields [1, 2, 3]. A missing entry, or fewer than three Doubles, yields def
        // three times, so scaling defaults to 1 and everything else to 0.
        fun props70(model: FbxNode, name: String, def: Double = 0.0): DoubleArray {
            val p70 = model.child("Properties70")
            val p = p70?.children?.firstOrNull { it.name == "P" && props(it).getOrNull(0) == name }
                ?: return doubleArrayOf(def, def, def)
            val nums = props(p).drop(4).filterIsInstance<Double>()
            return if (nums.size >= 3) doubleArrayOf(nums[0], nums[1], nums[2]) else doubleArrayOf(def, def, def)
        }

        // World transform: parent TRS chain times local Lcl TRS. Geometric
        // offsets are applied separately per geometry.
        val worldCache = HashMap<Long, DoubleArray>()
        // Composes the parent's world matrix with this model's local TRS, recursing up the model
        // chain and memoising each result in worldCache. Ids that are not models give identity,
        // and past 64 levels the local matrix is used as if the node were a root.
        fun world(id: Long, depth: Int = 0): DoubleArray {
            worldCache[id]?.let { return it }
            val node = models[id] ?: return Mat.identity()
            val local = Mat.trs(
                props70(node, "Lcl Translation"),
                props70(node, "Lcl Rotation"),
                props70(node, "Lcl Scaling", 1.0)
            )
            val parent = modelParent(id)
            // parent times local means the local transform acts on points first, then each
            // ancestor's in turn.
            val result = if (parent != null && depth < 64) Mat.mul(world(parent, depth + 1), local) else local
            worldCache[id] = result
            return result
        }

        // Index Model and Material objects by id.
        val materialNames = HashMap<Long, String>()
        objects.children.forEach { o ->
            val id = props(o).getOrNull(0) as? Long ?: return@forEach
            when (o.name) {
                "Model" -> models[id] = o
                "Material" -> {
                    val raw = props(o).getOrNull(1) as? String
                    // The name is cut at the first NUL character; a missing or empty name becomes
                    // "material" plus the id, e.g. "material42" for id 42.
                    val clean = raw?.substringBefore('\u0000')?.takeIf { it.isNotEmpty() } ?: "material$id"
                    materialNames[id] = clean
                }
            }
        }

        // Map Texture ids to filename stems.
        val textureStemOf = HashMap<Long, String>()
        // Takes RelativeFilename first and FileName as fallback; a texture with neither, or whose
        // stem is empty, is not recorded.
        objects.children.forEach { o ->
            if (o.name != "Texture") return@forEach
            val id = props(o).getOrNull(0) as? Long ?: return@forEach
            val rel = (o.child("RelativeFilename")?.props?.firstOrNull() as? String)
                ?: (o.child("FileName")?.props?.firstOrNull() as? String) ?: return@forEach
            val stem = stemOf(rel)
            if (stem != null) textureStemOf[id] = stem
        }
        // "OP child parent property" maps texture ids to DiffuseColor targets.
        val diffuseTextureOf = HashMap<Long, Long>()
        // Object-to-property links ("OP") with property "DiffuseColor" give texture id then
        // material id. Only textures with a known stem are kept, and a later link for the same
        // material replaces an earlier one.
        doc.roots.firstOrNull { it.name == "Connections" }?.children?.forEach { c ->
            if (c.name != "C" || props(c).getOrNull(0) != "OP" || props(c).getOrNull(3) != "DiffuseColor") {
                return@forEach
            }
            val tex = props(c).getOrNull(1) as? Long ?: return@forEach
            val mat = props(c).getOrNull(2) as? Long ?: return@forEach
            if (textureStemOf.containsKey(tex)) diffuseTextureOf[mat] = tex
        }

        // Only Geometry objects whose third prop is "Mesh" are imported; any other Geometry kind
        // is ignored.
        val geometries = objects.children.filter {
            it.name == "Geometry" && props(it).getOrNull(2) == "Mesh"
        }
        if (geometries.isEmpty()) fail(IssueCode.NO_GEOMETRY, "no Mesh geometry")

        val materials = ArrayList<InternalMaterial>()
        val materialIndex = HashMap<String, Int>()
        // The first call with a key appends the material and returns its new index; later calls
        // with the same key return that index, so materials holds one entry per distinct key.
        fun matIndexOf(key: String, displayName: String, textureName: String?): Int =
            materialIndex.getOrPut(key) {
                materials.add(InternalMaterial(displayName, textureName))
                materials.size - 1
            }

        // The key is the diffuse texture stem when there is one, else "mat:" plus the material id.
        // Two materials sharing a stem therefore become one entry named after whichever was seen
        // first. A missing model, or a model without a material child, maps to the shared
        // "default" entry.
        fun materialFor(modelId: Long?): Int {
            var name = "default"
            var diffTex: String? = null
            if (modelId != null) {
                val matId = childrenOf[modelId]?.firstOrNull { materialNames.containsKey(it) }
                if (matId != null) {
                    diffTex = diffuseTextureOf[matId]?.let { textureStemOf[it] }
                    name = materialNames[matId] ?: name
                    val key = diffTex ?: "mat:$matId"
                    return matIndexOf(key, name, diffTex)
                }
            }
            return matIndexOf("default", "default", null)
        }

        // Build one part per Mesh geometry, placed by its model's transform.
        val parts = ArrayList<Part>()
        for (geom in geometries) {
            // Geometry without a Long id is skipped without an issue.
            val geomId = props(geom).getOrNull(0) as? Long ?: continue
            // The owning model is found through the geometry's OO link to its parent.
            val modelId = modelParent(geomId)
            val model = modelId?.let { models[it] }
            val geomOffset = if (model != null) {
                Mat.trs(
                    props70(model, "GeometricTranslation"),
                    props70(model, "GeometricRotation"),
                    props70(model, "GeometricScaling", 1.0)
                )
            } else Mat.identity()
            // world times geomOffset applies the geometric offset to vertices before the model's
            // world transform; the offset never enters world, so child models do not inherit it.
            val xf = if (modelId != null) Mat.mul(world(modelId), geomOffset) else geomOffset
            // materialFor runs in geometry order, so material indices follow first use.
            parts.add(buildPart(geom, xf, materialFor(modelId)))
        }

        val totalVerts = parts.sumOf { it.positions.size / 3 }
        val totalTris = parts.sumOf { it.tris.size / 3 }
        if (totalVerts > MAX_STORED_VERTICES) fail(IssueCode.TOO_MANY_ELEMENTS, "vertices=$totalVerts")
        if (totalTris > MAX_STORED_FACES) fail(IssueCode.TOO_MANY_ELEMENTS, "triangles=$totalTris")
        // A mesh that yields vertices but no triangles, such as one made only of lines or points,
        // still fails here.
        if (totalTris == 0) fail(IssueCode.UNEXPECTED_STRUCTURE, "no polygons")

        // If any part has UVs or normals, the whole mesh gets that array, and parts without the
        // channel leave their range at the zero fill of a new FloatArray.
        val anyUv = parts.any { it.uvs != null }
        val anyNormal = parts.any { it.normals != null }
        val outPos = FloatArray(totalVerts * 3)
        val outUv = if (anyUv) FloatArray(totalVerts * 2) else null
        val outNorm = if (anyNormal) FloatArray(totalVerts * 3) else null
        val outTris = IntArray(totalTris * 3)
        val outMatTri = IntArray(totalTris)

        // vBase and tBase are the running vertex and triangle offsets at which each part is
        // copied.
        var vBase = 0; var tBase = 0
        for (part in parts) {
            val nVerts = part.positions.size / 3
            System.arraycopy(part.positions, 0, outPos, vBase * 3, nVerts * 3)
            part.uvs?.let { System.arraycopy(it, 0, outUv!!, vBase * 2, nVerts * 2) }
            part.normals?.let { System.arraycopy(it, 0, outNorm!!, vBase * 3, nVerts * 3) }
            val nTris = part.tris.size / 3
            // Rebases part-local indices: if a second part starts after 4 vertices, its triangle
            // 0, 1, 2 becomes 4, 5, 6.
            for (i in part.tris.indices) outTris[tBase * 3 + i] = part.tris[i] + vBase
            for (t in 0 until nTris) outMatTri[tBase + t] = part.material
            vBase += nVerts; tBase += nTris
        }

        // Every successful result carries this INFO issue with detail "units".
        issues += Issue(Severity.INFO, IssueCode.FBX_PARTIAL, -1, "units")
        val mesh = InternalMesh(
            positions = outPos,
            normals = outNorm,
            uvs = outUv,
            triangles = outTris,
            triMaterial = outMatTri,
            materials = if (materials.isEmpty()) listOf(InternalMaterial("default", null)) else materials
        )
        return FbxParseResult.Success(mesh, issues)
    }

    /**
     * Strips the directory at the last slash or backslash and the extension at the last dot:
     * "tex\\skin.png" gives "skin", "a/b.c.tga" gives "b.c", and ".png" gives null.
     */
    private fun stemOf(path: String): String? {
        val slash = path.lastIndexOfAny(charArrayOf('\\', '/'))
        val name = if (slash >= 0) path.substring(slash + 1) else path
        val dot = name.lastIndexOf('.')
        val stem = if (dot >= 0) name.substring(0, dot) else name
        return stem.ifEmpty { null }
    }

    /**
     * Per-geometry buffers: 3 floats per vertex for positions and normals, 2 for UVs, part-local
     * triangle indices, and one index into materials.
     */
    private class Part(
        val positions: FloatArray,
        val normals: FloatArray?,
        val uvs: FloatArray?,
        val tris: IntArray,
        val material: Int
    )

    /** Builds one geometry into transformed, deduplicated corner arrays and its triangles. */
    private fun buildPart(
        geom: FbxNode,
        xf: DoubleArray,
        material: Int
    ): Part {
        /**
         * Vertices must be a DoubleArray whose length is a multiple of 3, and PolygonVertexIndex
         * must be an IntArray; anything else fails.
         */
        val rawVerts = geom.child("Vertices")?.props?.firstOrNull() as? DoubleArray
            ?: fail(IssueCode.UNEXPECTED_STRUCTURE, "Vertices")
        if (rawVerts.size % 3 != 0) fail(IssueCode.UNEXPECTED_STRUCTURE, "Vertices count")
        val polyIndex = geom.child("PolygonVertexIndex")?.props?.firstOrNull() as? IntArray
            ?: fail(IssueCode.UNEXPECTED_STRUCTURE, "PolygonVertexIndex")
        val vertCount = rawVerts.size / 3

        // Split at negative-index terminators into polygons of corner positions.
        val polygons = ArrayList<IntArray>()
        /**
         * cur holds corner positions, meaning indices into polyIndex rather than vertex ids. A
         * trailing run with no negative terminator is never added as a polygon.
         */
        val cur = ArrayList<Int>()
        for (k in polyIndex.indices) {
            cur.add(k)
            // Example: polyIndex [0, 1, -3] closes at position 2, giving one polygon with corner
            // positions [0, 1, 2].
            if (polyIndex[k] < 0) { polygons.add(cur.toIntArray()); cur.clear() }
        }

        val uvLayer = geom.child("LayerElementUV")
        val uvEl = uvLayer?.child("UV")?.props?.firstOrNull() as? DoubleArray
        val normLayer = geom.child("LayerElementNormal")
        val normEl = normLayer?.child("Normals")?.props?.firstOrNull() as? DoubleArray
        /**
         * A layer with no data array fails; an absent layer simply means that channel is not
         * produced.
         */
        if (uvLayer != null && uvEl == null) fail(IssueCode.UNEXPECTED_STRUCTURE, "LayerElementUV without UV")
        if (normLayer != null && normEl == null) {
            fail(IssueCode.UNEXPECTED_STRUCTURE, "LayerElementNormal without Normals")
        }
        val hasUv = uvEl != null
        val hasNormal = normEl != null
        /**
         * With UVIndex, the layer index is looked up through it; without it, the layer index is
         * used directly. Normals never go through an index array.
         */
        val uvIndex = uvLayer?.child("UVIndex")?.props?.firstOrNull() as? IntArray
        /**
         * Any mapping other than ByVertice or ByVertex, including none at all, is treated as one
         * entry per corner and indexed by corner position.
         */
        val uvByVertex = mappingIsByVertex(uvLayer)
        val normByVertex = mappingIsByVertex(normLayer)

        val linear = Mat.linear(xf)
        val normalLinear = Mat.normal(linear)
        val outPos = ArrayList<Float>()
        val outUv = ArrayList<Float>()
        val outNorm = ArrayList<Float>()
        val map = HashMap<Triple<Int, Int, Int>, Int>()  // (vIdx, uvIdx, nIdx) -> out
        val tris = ArrayList<Int>()

        // Resolve a corner, carrying position/UV/normal through one shared map.
        fun corner(cornerPos: Int): Int {
            val polyVal = polyIndex[cornerPos]
            // A negative entry marks a polygon's last corner and stores the vertex
            // bitwise-inverted, so -3 decodes to vertex 2.
            val vIdx = if (polyVal < 0) polyVal.inv() else polyVal
            if (vIdx < 0 || vIdx >= vertCount) fail(IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE, "vertex=$vIdx")
            var uIdx = -1
            if (hasUv) {
                val li = if (uvByVertex) vIdx else cornerPos
                uIdx = if (uvIndex != null) {
                    uvIndex.getOrNull(li) ?: fail(IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE, "uv")
                } else li
                // The UV pair sits at uIdx*2 and uIdx*2+1, so both elements must lie inside uvEl.
                if (uIdx < 0 || uIdx * 2 + 1 >= uvEl!!.size) fail(IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE, "uv=$uIdx")
            }
            var nIdx = -1
            if (hasNormal) {
                nIdx = if (normByVertex) vIdx else cornerPos
                // The normal triple sits at nIdx*3 through nIdx*3+2.
                if (nIdx < 0 || nIdx * 3 + 2 >= normEl!!.size) fail(IssueCode.TRIANGLE_INDEX_OUT_OF_RANGE, "normal=$nIdx")
            }
            // -1 marks an absent channel. Corners with the same vertex, UV and normal indices
            // share one output vertex, while a vertex seen with two different UVs is emitted
            // twice.
            val key = Triple(vIdx, uIdx, nIdx)
            map[key]?.let { return it }
            val out = outPos.size / 3
            // Stops a single part from growing past the limit before the combined totals are
            // checked in build.
            if (out >= MAX_STORED_VERTICES) fail(IssueCode.TOO_MANY_ELEMENTS, "vertices over limit")
            val p = Mat.point(linear, xf, rawVerts[vIdx * 3], rawVerts[vIdx * 3 + 1], rawVerts[vIdx * 3 + 2])
            outPos.add(p[0]); outPos.add(p[1]); outPos.add(p[2])
            if (uIdx >= 0) {
                outUv.add(uvEl!![uIdx * 2].toFloat())
                outUv.add(uvEl[uIdx * 2 + 1].toFloat())
            } else {
                // Zero fillers keep the UV and normal lists aligned with outPos; they are dropped
                // at return when the channel is absent.
                outUv.add(0f); outUv.add(0f)
            }
            if (nIdx >= 0) {
                // Normals get the inverse transpose of the 3x3 linear part, with no translation,
                // and are then renormalised by dir.
                val n = Mat.dir(normalLinear, normEl!![nIdx * 3], normEl[nIdx * 3 + 1], normEl[nIdx * 3 + 2])
                outNorm.add(n[0]); outNorm.add(n[1]); outNorm.add(n[2])
            } else {
                outNorm.add(0f); outNorm.add(0f); outNorm.add(0f)
            }
            map[key] = out
            return out
        }

        for (poly in polygons) {
            // Polygons with fewer than three corners produce no triangles.
            if (poly.size < 3) continue  // line or point
            // Triangulate as a fan around the first corner.
            val a = corner(poly[0])
            // Fan triangulation: a quad with corners c0 to c3 becomes (c0, c1, c2) and (c0, c2,
            // c3), so an n-corner polygon gives n-2 triangles.
            for (k in 1 until poly.size - 1) {
                val b = corner(poly[k])
                val c = corner(poly[k + 1])
                tris.add(a); tris.add(b); tris.add(c)
            }
        }

        return Part(
            positions = outPos.toFloatArray(),
            normals = if (hasNormal) outNorm.toFloatArray() else null,
            uvs = if (hasUv) outUv.toFloatArray() else null,
            tris = tris.toIntArray(),
            material = material
        )
    }

    /**
     * An absent layer or an absent mapping string returns false, which means per-corner indexing.
     */
    private fun mappingIsByVertex(layer: FbxNode?): Boolean {
        val mapping = layer?.child("MappingInformationType")?.props?.firstOrNull() as? String
        return mapping == "ByVertice" || mapping == "ByVertex"
    }

    // Minimal 4x4 row-major double matrix helpers.
    private object Mat {
        fun identity(): DoubleArray {
            return doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)
        }

        /**
         * Returns a times b: element i*4+j is row i of a dotted with column j of b.
         */
        fun mul(a: DoubleArray, b: DoubleArray): DoubleArray {
            val r = DoubleArray(16)
            for (i in 0..3) for (j in 0..3) {
                var s = 0.0
                for (k in 0..3) s += a[i * 4 + k] * b[k * 4 + j]
                r[i * 4 + j] = s
            }
            return r
        }

        // T * Rz * Ry * Rx (degrees) * S as an affine row-major matrix.
        fun trs(t: DoubleArray, rDeg: DoubleArray, s: DoubleArray): DoubleArray {
            // Angles come in X, Y, Z order from the property triple; the product applies X first,
            // then Y, then Z. Example: rDeg (0, 0, 90) with s (2, 1, 1) gives r00 0 and r10 1, and
            // scaling column 0 by 2 maps the x axis to (0, 2, 0).
            val rx = Math.toRadians(rDeg[0]); val ry = Math.toRadians(rDeg[1]); val rz = Math.toRadians(rDeg[2])
            val cx = cos(rx); val sx = sin(rx)
            val cy = cos(ry); val sy = sin(ry)
            val cz = cos(rz); val sz = sin(rz)
            // R = Rz * Ry * Rx
            val r00 = cz * cy
            val r01 = cz * sy * sx - sz * cx
            val r02 = cz * sy * cx + sz * sx
            val r10 = sz * cy
            val r11 = sz * sy * sx + cz * cx
            val r12 = sz * sy * cx - cz * sx
            val r20 = -sy
            val r21 = cy * sx
            val r22 = cy * cx
            // Scale each column of the rotation by its axis scale.
            return doubleArrayOf(
                r00 * s[0], r01 * s[1], r02 * s[2], t[0],
                r10 * s[0], r11 * s[1], r12 * s[2], t[1],
                r20 * s[0], r21 * s[1], r22 * s[2], t[2],
                0.0, 0.0, 0.0, 1.0
            )
        }

        /**
         * Upper-left 3x3 block of the row-major 4x4, kept in row-major order.
         */
        fun linear(m: DoubleArray) = doubleArrayOf(
            m[0], m[1], m[2], m[4], m[5], m[6], m[8], m[9], m[10]
        )

        /**
         * Cofactors of the row-major 3x3, sign-matched to its determinant: the inverse transpose
         * up to a positive scale, which keeps normals perpendicular under non-uniform scale.
         */
        fun normal(l: DoubleArray): DoubleArray {
            val c = doubleArrayOf(
                l[4] * l[8] - l[5] * l[7], l[5] * l[6] - l[3] * l[8], l[3] * l[7] - l[4] * l[6],
                l[7] * l[2] - l[8] * l[1], l[8] * l[0] - l[6] * l[2], l[6] * l[1] - l[7] * l[0],
                l[1] * l[5] - l[2] * l[4], l[2] * l[3] - l[0] * l[5], l[0] * l[4] - l[1] * l[3],
            )
            return if (l[0] * c[0] + l[1] * c[1] + l[2] * c[2] < 0) DoubleArray(9) { -c[it] } else c
        }

        // Apply the world matrix's linear part and translation to a position.
        fun point(linear: DoubleArray, xf: DoubleArray, x: Double, y: Double, z: Double): FloatArray {
            // Each output coordinate is a row of xf dotted with (x, y, z, 1), so the translation
            // column is included.
            val px = xf[0] * x + xf[1] * y + xf[2] * z + xf[3]
            val py = xf[4] * x + xf[5] * y + xf[6] * z + xf[7]
            val pz = xf[8] * x + xf[9] * y + xf[10] * z + xf[11]
            return floatArrayOf(px.toFloat(), py.toFloat(), pz.toFloat())
        }

        // Apply the linear part only, then normalize.
        fun dir(linear: DoubleArray, x: Double, y: Double, z: Double): FloatArray {
            val dx = linear[0] * x + linear[1] * y + linear[2] * z
            val dy = linear[3] * x + linear[4] * y + linear[5] * z
            val dz = linear[6] * x + linear[7] * y + linear[8] * z
            // Results shorter than 1e-12 fall back to (0, 0, 1) instead of dividing by a near-zero
            // length.
            val len = sqrt(dx * dx + dy * dy + dz * dz)
            return if (len > 1e-12) floatArrayOf((dx / len).toFloat(), (dy / len).toFloat(), (dz / len).toFloat())
            else floatArrayOf(0f, 0f, 1f)
        }
    }
}
