/*
 * Serializes a DffModel into a RenderWare 0x36003 clump byte array. write() first runs validate()
 * and checkGeometry(), so any inconsistency throws DffWriteException before a single byte is
 * produced. It then assembles nested chunks from the inside out: each builder renders its content
 * into a byte array, and chunk() adds the 12-byte header, so every size is known when it is
 * written. Frames, geometries and atomics are written in list order because atomics refer to them
 * by index. All binary output goes through the private LittleEndianWriter, and geometryFlags()
 * builds flag values that the validator accepts.
 */
package zen.gtasaskinstudio.app.rw

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Penulis DFF (Clump) RenderWare 0x36003: trilist, maksimal 1 set UV, skin opsional,
 * Bin Mesh PLG dibangun otomatis kalau tidak ada dari impor.
 */
object DffWriter {

    // --- konstanta RenderWare ---
    private const val MATRIX_IDENTITY = 0x00020003
    /**
     * matrixFlags() returns one of these values, and frameList() writes that result as each
     * frame's last field.
     */
    private const val MATRIX_ORTHONORMAL = 0x3
    const val RW_VERSION = 0x00036003
    const val ATOMIC_FLAGS_DEFAULT = 5 // collision test + render
    /**
     * These are bit values combined in hanimNodeFlags(), so a node can carry both, giving 3.
     */
    const val HANIM_LEAF = 1
    const val HANIM_LATER_SIBLING = 2

    // Geometry.flags
    private const val GEO_POSITIONS = 0x02
    private const val GEO_NORMALS = 0x10
    private const val GEO_LIGHT = 0x20
    private const val GEO_MODULATE = 0x40

    /**
     * Written as the third int of every material struct, whatever the material holds.
     */
    private const val MATERIAL_UNUSED_FIELD = 0x1
    private const val TEXTURE_FILTER_ADDRESSING = 0x00011106 // filter + addressing u/v
    /**
     * Serves both as the chunk type of the skin data in geometryExtension() and as the plugin id
     * written into the atomic extension, so the two always match.
     */
    private const val SKIN_PLUGIN_ID = Rw.SKIN

    /**
     * Builds a flags value that passes checkGeometry(): for example, geometryFlags(true, true)
     * gives 0x02|0x04|0x10000|0x10|0x20 = 0x10036. The textured bit and the one-UV-set count are
     * always set together, which matches the validator's rule that a geometry with UVs carries
     * exactly 1 in bits 16..23.
     */
    fun geometryFlags(
        textured: Boolean,
        normals: Boolean,
        prelit: Boolean = false,
        light: Boolean = true,
        modulate: Boolean = false
    ): Int {
        var f = GEO_POSITIONS
        if (textured) f = f or Rw.GEO_TEXTURED or (0x1 shl 16) // TEXTURED | 1 set koordinat tekstur
        if (prelit) f = f or Rw.GEO_PRELIT
        if (normals) f = f or GEO_NORMALS
        if (light) f = f or GEO_LIGHT
        if (modulate) f = f or GEO_MODULATE
        return f
    }

    /**
     * Validates the whole model first, then writes the chunks in a fixed order: the clump struct
     * with the atomic count and zero lights and cameras, the frame list, the geometry list, one
     * atomic per entry, and an empty extension. Atomics come last because their frame and geometry
     * indices point into the lists written before them.
     */
    fun write(model: DffModel): ByteArray {
        validate(model)
        val v = RW_VERSION
        val clumpData = LittleEndianWriter()
            .writeInt(model.atomics.size).writeInt(0).writeInt(0).bytes() // lights, cameras
        val body = ByteArrayOutputStream()
        body.write(chunk(Rw.STRUCT, v, clumpData))
        body.write(frameList(model.frames, v))
        body.write(geometryList(model.geometries, v))
        for (a in model.atomics) {
            // getOrNull never yields null here, because validate() has already checked every
            // atomic's geometry index.
            val g = model.geometries.getOrNull(a.geometry)
            body.write(atomic(a, g, v))
        }
        // Clump Extension kosong.
        body.write(chunk(Rw.EXTENSION, v, ByteArray(0)))
        return chunk(Rw.CLUMP, v, body.toByteArray())
    }

    /**
     * The first argument carries the Indonesian message and the second the English one. Returning
     * Nothing lets fail() be used as the branch of an if without any further return.
     */
    private fun fail(id: String, en: String): Nothing = throw DffWriteException(id, en)

    private fun validate(m: DffModel) {
        if (m.rwVersion != RW_VERSION) fail(
            "Versi RW 0x${Integer.toHexString(m.rwVersion)} tidak bisa ditulis (hanya 0x36003).",
            "RW version 0x${Integer.toHexString(m.rwVersion)} cannot be written (0x36003 only)."
        )
        // Requires at least one frame and at most 0x1000 frames, and between 1 and 64 geometries
        // (checked next).
        if (m.frames.isEmpty() || m.frames.size > Limits.MAX_FRAMES) fail(
            "Jumlah frame tidak valid: ${m.frames.size}.",
            "Invalid frame count: ${m.frames.size}."
        )
        if (m.geometries.isEmpty() || m.geometries.size > Limits.MAX_GEOMETRIES) fail(
            "Jumlah geometri tidak valid: ${m.geometries.size}.",
            "Invalid geometry count: ${m.geometries.size}."
        )
        // Each frame must sit at its own list position, and its parent must be -1 or another
        // existing frame, never itself. Because of this, writers can rely on f.index when matching
        // frames.
        m.frames.forEachIndexed { i, f ->
            if (f.index != i) fail("Frame $i punya index ${f.index}.", "Frame $i has index ${f.index}.")
            if (f.parent < -1 || f.parent >= m.frames.size || f.parent == i) fail(
                "Frame $i punya parent ${f.parent} yang tidak valid.",
                "Frame $i has invalid parent ${f.parent}."
            )
            if (f.rotation.size != 9 || f.position.size != 3) fail(
                "Frame $i: rotasi/posisi salah ukuran.",
                "Frame $i: rotation/position has the wrong size."
            )
            if (f.rotation.any { !it.isFinite() }) fail("Frame $i: rotasi bukan angka terhingga.", "Frame $i: non-finite rotation.")
            if (f.position.any { !it.isFinite() }) fail("Frame $i: posisi bukan angka terhingga.", "Frame $i: non-finite position.")
            val nm = f.name
            // Limiting names to printable ASCII 32..126 makes the later US_ASCII encoding in
            // frameExtension() map each character to exactly one byte, with nothing replaced.
            if (nm != null && (nm.length > Limits.MAX_STRING || !nm.all { it.code in 32..126 })) fail(
                "Nama frame $i hanya boleh ASCII 32..126, maks 128 karakter.",
                "Frame $i name must be ASCII 32..126, at most 128 characters."
            )
            // A frame that lists HAnim nodes must also have a boneId, because hanim() is only
            // reached through boneId. Its node count must also equal the list size.
            if (f.hanimNodeIds.isNotEmpty() &&
                (f.hanimNodeIds.size != f.hanimNodeCount || f.boneId == null)
            ) fail(
                "Frame $i: daftar node HAnim tidak konsisten.",
                "Frame $i: inconsistent HAnim node list."
            )
        }
        m.geometries.forEachIndexed { gi, g -> checkGeometry(gi, g) }
        m.atomics.forEachIndexed { i, a ->
            if (a.frame !in m.frames.indices || a.geometry !in m.geometries.indices) fail(
                "Atomic $i merujuk frame/geometri yang tidak ada.",
                "Atomic $i refers to a missing frame/geometry."
            )
        }
    }

    private fun checkGeometry(gi: Int, g: Geometry) {
        val tag = "Geometri $gi"
        if (g.flags and Rw.GEO_NATIVE != 0) fail("$tag: geometri native tidak didukung.", "Geometry $gi: native geometry is unsupported.")
        if (g.flags and Rw.GEO_TRISTRIP != 0) fail("$tag: flag tristrip tidak didukung (trilist saja).", "Geometry $gi: tristrip flag unsupported (trilist only).")
        // Vertex indices are written as unsigned 16-bit values in geometryStruct(), so the vertex
        // count is capped at 0xFFFF.
        if (g.vertexCount !in 1..Limits.MAX_VERTICES) fail(
            "$tag: jumlah vertex ${g.vertexCount} di luar 1..65535.",
            "Geometry $gi: vertex count ${g.vertexCount} outside 1..65535."
        )
        if (g.triangleCount !in 0..Limits.MAX_TRIANGLES) fail(
            "$tag: jumlah segitiga ${g.triangleCount} tidak valid.",
            "Geometry $gi: invalid triangle count ${g.triangleCount}."
        )
        if (g.positions.size != g.vertexCount * 3) fail("$tag: ukuran posisi salah.", "Geometry $gi: positions size mismatch.")
        if (g.positions.any { !it.isFinite() }) fail("$tag: posisi bukan angka terhingga.", "Geometry $gi: non-finite position.")
        if (g.normals != null && g.normals.size != g.vertexCount * 3) fail("$tag: ukuran normal salah.", "Geometry $gi: normals size mismatch.")
        if (g.uvLayerCount > 1) fail(
            "$tag: hanya 1 layer UV yang bisa ditulis (ada ${g.uvLayerCount}).",
            "Geometry $gi: only 1 UV layer can be written (found ${g.uvLayerCount})."
        )
        if (g.uv != null && g.uv.size != g.vertexCount * 2) fail("$tag: ukuran UV salah.", "Geometry $gi: UV size mismatch.")
        // UV data and uvLayerCount must agree: there is either exactly one layer with data, or no
        // layer and a null uv.
        if ((g.uv != null) != (g.uvLayerCount == 1)) fail(
            "$tag: UV dan uvLayerCount tidak konsisten.",
            "Geometry $gi: UV data and uvLayerCount disagree."
        )
        if (g.triIndices.size != g.triangleCount * 3 ||
            g.triMaterial.size != g.triangleCount
        ) fail("$tag: ukuran indeks segitiga salah.", "Geometry $gi: triangle array size mismatch.")
        for (ix in g.triIndices) {
            if (ix !in 0 until g.vertexCount) fail(
                "$tag: indeks vertex $ix di luar jangkauan.",
                "Geometry $gi: vertex index $ix out of range."
            )
        }
        // Material indices per triangle are also written as 16-bit values. The list must be
        // non-empty so that every triangle has a valid index.
        if (g.materials.isEmpty() || g.materials.size > Limits.MAX_MATERIALS) fail(
            "$tag: jumlah material ${g.materials.size} tidak valid.",
            "Geometry $gi: invalid material count ${g.materials.size}."
        )
        for (mi in g.triMaterial) {
            if (mi !in g.materials.indices) fail(
                "$tag: indeks material $mi di luar jangkauan.",
                "Geometry $gi: material index $mi out of range."
            )
        }
        g.materials.forEach { m ->
            listOf(m.textureName, m.maskName).forEach { nm ->
                if (nm != null && (nm.length > Limits.MAX_STRING || !nm.all { it.code in 32..126 })) fail(
                    "$tag: nama tekstur harus ASCII 32..126.",
                    "Geometry $gi: texture names must be ASCII 32..126."
                )
            }
        }
        // Treats the geometry as textured if either bit in 0x84 or any count in bits 16..23 is
        // set. The result must equal the presence of UV data, and when UVs exist the count below
        // must be exactly 1, so a flag value of 0x10006 passes and 0x20006 fails.
        val hasUvFlag = (g.flags and (Rw.GEO_TEXTURED or Rw.GEO_TEXTURED2)) != 0 || ((g.flags ushr 16) and 0xFF) != 0
        if (hasUvFlag != (g.uv != null)) fail(
            "$tag: flag tekstur tidak cocok dengan data UV.",
            "Geometry $gi: texture flag does not match the UV data."
        )
        if ((g.flags and Rw.GEO_PRELIT != 0) != g.hasPrelit) fail("$tag: flag prelit tidak cocok.", "Geometry $gi: prelit flag mismatch.")
        if (g.uv != null) {
            val layers = (g.flags ushr 16) and 0xFF
            if (layers != 1) fail(
                "$tag: flags harus memuat 1 set koordinat tekstur (bit 16..23 = 1).",
                "Geometry $gi: flags must carry 1 texture-coordinate set (bits 16..23 = 1)."
            )
        }
        if ((g.flags and GEO_NORMALS != 0) != (g.normals != null)) fail(
            "$tag: flag normal tidak cocok dengan data normal.",
            "Geometry $gi: normals flag does not match the normals data."
        )
        val skin = g.skin
        if (skin != null) {
            // Bone counts are written as single bytes in skin(), which is why numBones and
            // usedBones.size are capped at 255 and maxWeightsPerVertex at 4.
            if (skin.numBones !in 1..255) fail(
                "$tag: numBones ${skin.numBones} di luar 1..255.",
                "Geometry $gi: numBones ${skin.numBones} outside 1..255."
            )
            if (skin.usedBones.size > 255 ||
                skin.usedBones.any { it < 0 || it >= skin.numBones }
            ) fail("$tag: usedBones tidak valid.", "Geometry $gi: invalid usedBones.")
            // Four bone indices and four weights per vertex, whatever maxWeightsPerVertex says.
            // Inverse matrices take 16 floats per bone.
            if (skin.boneIndices.size != g.vertexCount * 4 ||
                skin.weights.size != g.vertexCount * 4) fail(
                "$tag: ukuran bobot/indeks skin salah.",
                "Geometry $gi: skin weight/index size mismatch."
            )
            if (skin.inverseMatrices.size != skin.numBones * 16) fail(
                "$tag: ukuran matriks inverse salah.",
                "Geometry $gi: inverse matrix size mismatch."
            )
            if (skin.maxWeightsPerVertex !in 1..4) fail(
                "$tag: maxWeightsPerVertex harus 1..4.",
                "Geometry $gi: maxWeightsPerVertex must be 1..4."
            )
            if (skin.weights.any { !it.isFinite() }) fail(
                "$tag: bobot skin bukan angka terhingga.",
                "Geometry $gi: non-finite skin weight."
            )
            if (skin.inverseMatrices.any { !it.isFinite() }) fail(
                "$tag: matriks inverse bukan angka terhingga.",
                "Geometry $gi: non-finite inverse matrix."
            )
        }
        // Bin Mesh groups supplied by the model are written unchanged by binMesh(), so their
        // materials, triangle multiples and index ranges are checked here instead.
        g.binMeshes?.forEach { bm ->
            if (bm.materialIndex !in g.materials.indices) fail(
                "$tag: Bin Mesh merujuk material ${bm.materialIndex} yang tidak ada.",
                "Geometry $gi: Bin Mesh refers to missing material ${bm.materialIndex}."
            )
            if (bm.indices.size % 3 != 0) fail(
                "$tag: indeks Bin Mesh bukan kelipatan 3.",
                "Geometry $gi: Bin Mesh index count is not a multiple of 3."
            )
            for (ix in bm.indices) {
                if (ix !in 0 until g.vertexCount) fail(
                    "$tag: indeks Bin Mesh $ix di luar jangkauan.",
                    "Geometry $gi: Bin Mesh index $ix out of range."
                )
            }
        }
    }

    /**
     * Packs the version into the header stamp used by every chunk. For 0x36003: (0x6003 and
     * 0x3FF00) shl 14 = 0x18000000, (3 shl 16) = 0x30000, and or-ing in 0xFFFF gives 0x1803FFFF.
     */
    private fun libraryId(version: Int): Int {
        val build = ((version - 0x00030000) and 0x3FF00) shl 14
        return build or ((version and 0x3F) shl 16) or 0xFFFF
    }

    /**
     * Header is type, content length (header excluded) and library id, each as a little-endian
     * int, followed directly by the content. Parent chunks therefore count the full bytes of their
     * nested children.
     */
    private fun chunk(type: Int, version: Int, content: ByteArray): ByteArray =
        LittleEndianWriter().writeInt(type).writeInt(content.size)
            .writeInt(libraryId(version)).raw(content).bytes()

    /**
     * Adds at least one zero terminator and rounds up to a multiple of 4. For example, "abc"
     * becomes 4 bytes and "abcd" becomes 8.
     */
    private fun stringChunk(s: String, version: Int): ByteArray {
        val raw = s.toByteArray(Charsets.US_ASCII)
        val padded = ByteArray(((raw.size + 1) + 3) / 4 * 4)
        raw.copyInto(padded)
        return chunk(Rw.STRING, version, padded)
    }

    /**
     * The struct holds the frame count and one fixed-size record per frame. After it comes one
     * extension chunk per frame, in the same order, so a reader can match each extension to its
     * record by position.
     */
    private fun frameList(frames: List<Frame>, ver: Int): ByteArray {
        val list = LittleEndianWriter().writeInt(frames.size)
        for (f in frames) {
            // Urutan bidang Frame: rotasi 3x3, posisi, parent, matrixFlags.
            list.floats(f.rotation).floats(f.position).writeInt(f.parent).writeInt(matrixFlags(f))
        }
        val body = ByteArrayOutputStream()
        body.write(chunk(Rw.STRUCT, ver, list.bytes()))
        for (f in frames) body.write(chunk(Rw.EXTENSION, ver, frameExtension(f, frames, ver)))
        return chunk(Rw.FRAME_LIST, ver, body.toByteArray())
    }

    /** Identitas kalau rotasi identitas + posisi 0; orthonormal kalau baris rotasi ortonormal; selain itu 0. */
    internal fun matrixFlags(f: Frame): Int {
        val r = f.rotation
        // Identity needs exact equality on all nine values and a zero position. Any tiny float
        // drift falls through to the orthonormal test below.
        val identity = r.indices.all { r[it] == floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)[it] }
        if (identity && f.position.all { it == 0f }) return MATRIX_IDENTITY
        // Cek baris rotasi saling tegak lurus dan panjangnya 1.
        val eps = 1e-3f
        // Compares every pair of rotation rows, including each row with itself, against 1e-3. For
        // example, an identity rotation with position (0,0,1) returns MATRIX_ORTHONORMAL, while a
        // diagonal scale of 2 gives a dot of 4 and returns 0.
        for (i in 0..2) for (j in 0..2) {
            var dot = 0f
            for (k in 0..2) dot += r[i * 3 + k] * r[j * 3 + k]
            val expect = if (i == j) 1f else 0f
            if (abs(dot - expect) > eps) return 0 // general
        }
        return MATRIX_ORTHONORMAL
    }

    private fun frameExtension(f: Frame, frames: List<Frame>, ver: Int): ByteArray {
        val ext = ByteArrayOutputStream()
        // The HAnim chunk is written before the name chunk. Both are optional, and a frame with
        // neither gets an empty extension.
        f.boneId?.let { ext.write(chunk(Rw.HANIM, ver, hanim(f, it, frames))) }
        f.name?.let { ext.write(chunk(Rw.FRAME_NAME, ver, it.toByteArray(Charsets.US_ASCII))) }
        return ext.toByteArray()
    }

    /**
     * Always writes the header ints 256, boneId and node count. The two extra ints and the
     * per-node records (node id, position in the list, flags) are only added when the frame holds
     * a node list.
     */
    private fun hanim(f: Frame, boneId: Int, frames: List<Frame>): ByteArray {
        val h = LittleEndianWriter()
            .writeInt(256).writeInt(boneId).writeInt(f.hanimNodeIds.size)
        if (f.hanimNodeIds.isNotEmpty()) {
            // Bendera node: leaf (1), ada saudara setelahnya (2).
            val flags = if (f.hanimNodeFlags.size == f.hanimNodeIds.size)
                f.hanimNodeFlags else hanimNodeFlags(f, frames)
            h.writeInt(0).writeInt(36)
            for (i in f.hanimNodeIds.indices) {
                h.writeInt(f.hanimNodeIds[i]).writeInt(i).writeInt(flags[i])
            }
        }
        return h.bytes()
    }

    /** Bendera node HAnim untuk hierarki [root]: HANIM_LEAF kalau frame tidak punya anak,
     *  HANIM_LATER_SIBLING kalau ada node berikutnya dengan parent yang sama. */
    internal fun hanimNodeFlags(root: Frame, frames: List<Frame>): IntArray {
        val ids = root.hanimNodeIds
        val byId = HashMap<Int, Frame>()
        // putIfAbsent keeps the first frame seen for a repeated boneId. An id with no matching
        // frame becomes null and gets flags 0.
        for (fr in frames) fr.boneId?.let { byId.putIfAbsent(it, fr) }
        val nodes = Array(ids.size) { byId[ids[it]] }
        // Collects the parent indices of listed nodes only, so a frame counts as having children
        // only if one of its children is in the node list.
        val parentIndices = nodes.filterNotNull().map { it.parent }.filter { it >= 0 }.toSet()
        return IntArray(ids.size) { i ->
            val fr = nodes[i] ?: return@IntArray 0
            var f = 0
            if (fr.index !in parentIndices) f = f or DffWriter.HANIM_LEAF
            // Example: for ids [10, 11, 12], where 11 and 12 are children of the frame with boneId
            // 10, node 0 gets 0, node 1 gets LEAF|LATER_SIBLING = 3, and node 2 gets LEAF = 1.
            if ((i + 1 until ids.size).any { nodes[it]?.parent == fr.parent })
                f = f or DffWriter.HANIM_LATER_SIBLING
            f
        }
    }

    private fun geometryList(geoms: List<Geometry>, ver: Int): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(chunk(Rw.STRUCT, ver, LittleEndianWriter().writeInt(geoms.size).bytes()))
        for (g in geoms) body.write(geometry(g, ver))
        return chunk(Rw.GEOMETRY_LIST, ver, body.toByteArray())
    }

    /**
     * Child order is struct, material list, then extension, the same order in which
     * geometryStruct, materialList and geometryExtension are called.
     */
    private fun geometry(g: Geometry, ver: Int): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(chunk(Rw.STRUCT, ver, geometryStruct(g)))
        body.write(materialList(g.materials, ver))
        body.write(chunk(Rw.EXTENSION, ver, geometryExtension(g, ver)))
        return chunk(Rw.GEOMETRY, ver, body.toByteArray())
    }

    private fun geometryStruct(g: Geometry): ByteArray {
        val d = LittleEndianWriter()
            .writeInt(g.flags).writeInt(g.triangleCount).writeInt(g.vertexCount)
            .writeInt(1) // selalu 1
        // The loop runs for every vertex, but it only writes when hasPrelit is set, emitting one
        // int with all four bytes 0xFF per vertex.
        for (i in 0 until g.vertexCount) if (g.hasPrelit) d.writeInt(-1)
        g.uv?.let { d.floats(it) } // UV sebelum triangle
        // triIndices keep the (a, b, c) order in memory. Only the file record reorders them around
        // the material index.
        for (i in 0 until g.triangleCount) {
            d.writeUShort(g.triIndices[i * 3 + 1]) // (b, a, material, c)
                .writeUShort(g.triIndices[i * 3 + 0])
                .writeUShort(g.triMaterial[i])
                .writeUShort(g.triIndices[i * 3 + 2])
        }
        // The bounding sphere is centred on the middle of the axis-aligned box, with a radius
        // equal to the farthest vertex distance from it. For example, vertices (0,0,0) and (2,0,0)
        // give centre (1,0,0) and radius 1. validate() guarantees at least one vertex, so the min
        // and max values are always replaced.
        val p = g.positions
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        for (i in 0 until g.vertexCount) {
            val x = p[i * 3]; val y = p[i * 3 + 1]; val z = p[i * 3 + 2]
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
            if (z < minZ) minZ = z; if (z > maxZ) maxZ = z
        }
        val cx = (minX + maxX) / 2; val cy = (minY + maxY) / 2; val cz = (minZ + maxZ) / 2
        var r2 = 0f
        for (i in 0 until g.vertexCount) {
            val dx = p[i * 3] - cx; val dy = p[i * 3 + 1] - cy; val dz = p[i * 3 + 2] - cz
            r2 = max(r2, dx * dx + dy * dy + dz * dz)
        }
        d.writeFloat(cx).writeFloat(cy).writeFloat(cz).writeFloat(sqrt(r2))
        d.writeInt(1) // hasPosition
        // This int says whether normals follow, and it matches the GEO_NORMALS bit that
        // checkGeometry() already compared against the data.
        d.writeInt(if (g.normals != null) 1 else 0)
        d.floats(g.positions) // posisi sebelum normal
        g.normals?.let { d.floats(it) }
        return d.bytes()
    }

    /**
     * Writes the count and one -1 per material. The material chunks then follow in list order, so
     * the triMaterial values index them directly.
     */
    private fun materialList(mats: List<Material>, ver: Int): ByteArray {
        val body = ByteArrayOutputStream()
        val list = LittleEndianWriter().writeInt(mats.size)
        for (i in mats.indices) list.writeInt(-1)
        body.write(chunk(Rw.STRUCT, ver, list.bytes()))
        for (m in mats) body.write(material(m, ver))
        return chunk(Rw.MATERIAL_LIST, ver, body.toByteArray())
    }

    /**
     * The struct's texture count is 1 exactly when a texture chunk is added below. Without a
     * textureName, no mask is written either.
     */
    private fun material(m: Material, ver: Int): ByteArray {
        val d = LittleEndianWriter()
            .writeInt(0) // flags
            .writeInt(m.rgba) // RGBA
            .writeInt(MATERIAL_UNUSED_FIELD) // field tak terpakai
            .writeInt(if (m.textureName != null) 1 else 0) // 1 kalau ada chunk tekstur
            .writeFloat(1f) // ambient
            .writeFloat(0f) // specular
            .writeFloat(1f) // diffuse
        val c = ByteArrayOutputStream()
        c.write(chunk(Rw.STRUCT, ver, d.bytes()))
        m.textureName?.let { tex ->
            val t = ByteArrayOutputStream()
            t.write(chunk(Rw.STRUCT, ver,
                LittleEndianWriter().writeInt(TEXTURE_FILTER_ADDRESSING).bytes()))
            t.write(stringChunk(tex, ver))
            // A missing mask still produces a string chunk, holding only the padded terminator, so
            // the texture always has two name strings.
            t.write(stringChunk(m.maskName ?: "", ver))
            t.write(chunk(Rw.EXTENSION, ver, ByteArray(0)))
            c.write(chunk(Rw.TEXTURE, ver, t.toByteArray()))
        }
        c.write(chunk(Rw.EXTENSION, ver, ByteArray(0)))
        return chunk(Rw.MATERIAL, ver, c.toByteArray())
    }

    private fun geometryExtension(g: Geometry, ver: Int): ByteArray {
        val e = ByteArrayOutputStream()
        // The Bin Mesh chunk is always written. The skin chunk is added only for skinned geometry.
        e.write(chunk(Rw.BIN_MESH, ver, binMesh(g)))
        g.skin?.let { e.write(chunk(SKIN_PLUGIN_ID, ver, skin(it))) }
        return e.toByteArray()
    }

    private fun binMesh(g: Geometry): ByteArray {
        // Reuse dari impor kalau ada, kalau tidak dibangun per material.
        val groups = g.binMeshes ?: run {
            // Triangles are grouped by material index. Groups come out in material order rather
            // than in order of first use, and materials that no triangle uses get no group. For
            // example, triMaterial [1, 0, 1] gives material 0 with 3 indices, then material 1 with
            // 6.
            val perMat = Array<MutableList<Int>?>(g.materials.size) { null }
            for (i in 0 until g.triangleCount) {
                perMat[g.triMaterial[i]]?.let { l ->
                    l.add(g.triIndices[i * 3]); l.add(g.triIndices[i * 3 + 1]); l.add(g.triIndices[i * 3 + 2])
                } ?: run {
                    perMat[g.triMaterial[i]] =
                        mutableListOf(g.triIndices[i * 3], g.triIndices[i * 3 + 1], g.triIndices[i * 3 + 2])
                }
            }
            perMat.mapIndexedNotNull { mi, l -> l?.let { BinMesh(mi, it.toIntArray()) } }
        }
        // The header carries the group count and the sum of all group index counts, for example 9
        // for the grouping above. Each group then writes its index count, its material and its
        // indices as full ints.
        val total = groups.sumOf { it.indices.size }
        val d = LittleEndianWriter().writeInt(0) // trilist
            .writeInt(groups.size).writeInt(total)
        for (bm in groups) {
            d.writeInt(bm.indices.size).writeInt(bm.materialIndex)
            for (i in bm.indices) d.writeInt(i)
        }
        return d.bytes()
    }

    /**
     * The header bytes are bone count, used-bone count, maximum weights per vertex and a zero
     * byte. After them come the used bone ids, then the raw 4-per-vertex bone indices, the
     * weights, and 16 floats per inverse matrix.
     */
    private fun skin(s: Skin): ByteArray {
        val d = LittleEndianWriter()
            .writeUByte(s.numBones).writeUByte(s.usedBones.size)
            .writeUByte(s.maxWeightsPerVertex).writeUByte(0)
        for (b in s.usedBones) d.writeUByte(b)
        d.raw(s.boneIndices)
        d.floats(s.weights)
        d.floats(s.inverseMatrices)
        d.raw(ByteArray(12)) // 12 byte nol penutup
        return d.bytes()
    }

    /**
     * The struct holds frame index, geometry index, the atomic's own flags and a zero. The
     * extension is always present but only carries content when the geometry is skinned.
     */
    private fun atomic(a: Atomic, g: Geometry?, ver: Int): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(chunk(Rw.STRUCT, ver, LittleEndianWriter()
            .writeInt(a.frame).writeInt(a.geometry).writeInt(a.flags).writeInt(0).bytes()))
        val ext = ByteArrayOutputStream()
        if (g?.skin != null) { // atomic ber-skin: tandai plugin skin
            // The marker holds the skin plugin id followed by 1, written only for atomics whose
            // geometry has a Skin.
            ext.write(chunk(Rw.RIGHT_TO_RENDER, ver,
                LittleEndianWriter().writeInt(SKIN_PLUGIN_ID).writeInt(1).bytes()))
        }
        body.write(chunk(Rw.EXTENSION, ver, ext.toByteArray()))
        return chunk(Rw.ATOMIC, ver, body.toByteArray())
    }

    // ==================== PENULIS LITTLE-ENDIAN ====================

    private class LittleEndianWriter {
        private val buffer = ByteArrayOutputStream()

        fun writeInt(v: Int): LittleEndianWriter {
            // Writes the lowest byte first. For example, 0x12345678 becomes 78 56 34 12.
            repeat(4) { buffer.write(v ushr (8 * it) and 0xFF) }
            return this
        }

        /**
         * Keeps only the low 16 bits. Values above 0xFFFF would wrap, which is why checkGeometry()
         * limits vertex counts and material counts first.
         */
        fun writeUShort(v: Int): LittleEndianWriter {
            buffer.write(v and 0xFF)
            buffer.write(v ushr 8 and 0xFF)
            return this
        }

        fun writeUByte(v: Int): LittleEndianWriter {
            buffer.write(v and 0xFF)
            return this
        }

        /**
         * Stores the IEEE-754 bit pattern unchanged, so NaN and infinity would pass through.
         * checkGeometry() and validate() reject them beforehand.
         */
        fun writeFloat(v: Float): LittleEndianWriter = writeInt(v.toRawBits())

        fun floats(a: FloatArray): LittleEndianWriter {
            for (v in a) writeFloat(v)
            return this
        }

        fun raw(a: ByteArray): LittleEndianWriter {
            buffer.write(a, 0, a.size)
            return this
        }

        /**
         * ByteArrayOutputStream.toByteArray returns a copy, so later writes do not change bytes
         * already handed to chunk().
         */
        fun bytes(): ByteArray = buffer.toByteArray()
    }
}
