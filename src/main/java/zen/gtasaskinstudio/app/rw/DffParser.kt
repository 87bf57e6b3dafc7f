/*
 * Turns a RenderWare DFF byte array into a DffModel plus a list of issues by walking the nested
 * chunk tree. Each parse method opens a window over its chunk's content and dispatches on child
 * type. It jumps to contentEnd after every child, so unread bytes inside a chunk are skipped and
 * never misread. The issues list, the unsupported type set and the two one-shot flags are shared
 * by every parse method and gather warnings across the whole file. Hard errors go through fail()
 * as ParseFailure, which ends the parse. The only entry point is the companion parse(), which runs
 * a fresh instance once.
 */
package zen.gtasaskinstudio.app.rw

import java.util.TreeSet

/**
 * RenderWare DFF -> DffModel. Parses skin-slice content fully and tolerates the rest,
 * recording chunk types it does not handle as unsupported.
 */
internal class DffParser private constructor(private val data: ByteArray) {

    private val issues = ArrayList<Issue>()
    /**
     * A TreeSet keeps the unsupported chunk types unique and sorted, so the final warning lists
     * each hex type once in ascending order.
     */
    private val unsupported = TreeSet<Int>()
    /**
     * Makes sure a multi-morph warning is emitted once per file, even when several geometries have
     * more than one morph target.
     */
    private var multiMorphReported = false
    private var structRepairReported = false

    /**
     * Any issues collected before a failure are kept in the Failure result, so earlier warnings
     * survive a later fatal error.
     */
    private fun run(): DffParseResult {
        return try {
            val model = parseFile()
            if (unsupported.isNotEmpty()) {
                issues.add(Issue(Severity.WARNING, IssueCode.UNSUPPORTED_CHUNKS, -1,
                    unsupported.joinToString(",") { "0x" + Integer.toHexString(it) }))
            }
            // The validator runs only after a structurally complete model is built; it never runs
            // on a failed parse.
            val report = DffValidator.validate(model)   // semantic skin validation
            issues.addAll(report.issues)
            DffParseResult.Success(model, issues, report.skinStats)
        } catch (e: ParseFailure) {
            issues.add(e.issue)
            DffParseResult.Failure(issues)
        } catch (e: RuntimeException) {
            issues.add(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, -1, e::class.java.simpleName))
            DffParseResult.Failure(issues)
        }
    }

    private fun fail(code: IssueCode, offset: Int, detail: String = ""): Nothing =
        throw ParseFailure(Issue(Severity.ERROR, code, offset, detail))

    private fun parseFile(): DffModel {
        // 64 MiB upper bound
        if (data.size > Limits.MAX_FILE_BYTES) fail(IssueCode.FILE_TOO_LARGE, -1, data.size.toString())
        val root = ByteReader(data, 0, data.size)
        var model: DffModel? = null
        var clumps = 0
        // Twelve bytes is the chunk header size (type, size, third word), so fewer left cannot
        // start another chunk.
        while (root.remaining >= 12) {
            val h = try {
                root.chunk()
            } catch (e: ParseFailure) {
                // Trailing garbage after the first clump is tolerated with a warning.
                if (model == null) throw e
                // Records the offset where reading stopped and how many bytes were left unread.
                issues.add(Issue(Severity.WARNING, IssueCode.TRAILING_BYTES, root.pos, root.remaining.toString()))
                break
            }
            if (h.type == Rw.CLUMP) { // clump
                clumps++
                when (clumps) {
                    1 -> model = parseClump(h)
                    2 -> issues.add(Issue(Severity.WARNING, IssueCode.MULTI_CLUMP, h.start))
                }
            } else {
                unsupported.add(h.type)
            }
            root.pos = h.contentEnd
        }
        // A file containing only non-clump chunks, or none at all, fails here with NO_CLUMP.
        return model ?: fail(IssueCode.NO_CLUMP, 0)
    }

    /** Child read inside a clump, tolerating a known malformed Struct chunk size. */
    private fun clumpChild(r: ByteReader): ChunkHeader {
        // The start offset is captured before chunk() so the raw header words can be re-read from
        // data if the header is rejected.
        val start = r.pos
        try {
            return r.chunk()
        } catch (e: ParseFailure) {
            if (r.remaining < 12) throw e
            val type = readInt(start)
            val size = readInt(start + 4)
            // For example, size 0x0100000C gives low 0x0C and a top byte of 1, which passes the
            // check below. A top byte of 2 is rethrown unchanged.
            val low = size and 0x00FFFFFF
            // A Struct chunk stored with the top byte of its size set to 0x01 (0x0100000C
            // when the content is 0x0000000C). Accept only this tight shape inside a clump.
            if (type == Rw.STRUCT && (size ushr 24) == 1 && low <= r.remaining - 12) {
                if (!structRepairReported) {
                    structRepairReported = true
                    issues.add(Issue(Severity.WARNING, IssueCode.STRUCT_SIZE_HIGH_BYTE, start,
                        "size=0x" + Integer.toHexString(size)))
                }
                // The third header word is read straight from the data, and the header is rebuilt
                // with the 24-bit size.
                val repaired = ChunkHeader(type, low, readInt(start + 8), start)
                // Moves the reader to where a normal chunk() call would leave it, so the caller's
                // contentEnd jump still works.
                r.pos = repaired.contentStart
                return repaired
            }
            throw e
        }
    }

    /**
     * Little-endian 32-bit read from the raw array. For bytes 0C 00 00 01 it returns 0x0100000C.
     * It does no bounds check, so callers must have at least four bytes at p.
     */
    private fun readInt(p: Int) =
        (data[p].toInt() and 0xFF) or ((data[p + 1].toInt() and 0xFF) shl 8) or
            ((data[p + 2].toInt() and 0xFF) shl 16) or ((data[p + 3].toInt() and 0xFF) shl 24)

    // ---- Clump ----

    private fun parseClump(h: ChunkHeader): DffModel {
        val r = window(h)
        var frames = emptyList<Frame>()
        var geometries = emptyList<Geometry>()
        val atomics = ArrayList<Atomic>()
        // Uses clumpChild instead of chunk() so the high-byte Struct repair applies only to direct
        // clump children.
        while (r.remaining >= 12) {
            val c = clumpChild(r)
            when (c.type) {
                Rw.STRUCT -> { /* clump struct: skipped by contentEnd jump */ }
                // A later frame list or geometry list replaces an earlier one rather than merging
                // with it.
                Rw.FRAME_LIST -> frames = parseFrameList(c)          // frame list
                Rw.GEOMETRY_LIST -> geometries = parseGeometryList(c)   // geometry list
                Rw.ATOMIC -> atomics.add(parseAtomic(c))         // atomic
                Rw.EXTENSION -> noteExtensionChildren(c)             // clump extension
                else -> unsupported.add(c.type)
            }
            r.pos = c.contentEnd
        }
        // Exactly one geometry is expected; more are reported.
        if (geometries.isEmpty()) fail(IssueCode.NO_GEOMETRY, h.start)
        if (geometries.size > 1) {
            issues.add(Issue(Severity.WARNING, IssueCode.MULTI_GEOMETRY, h.start, geometries.size.toString()))
        }
        // Atomics keep file order, and their frame and geometry indices are stored unchecked for
        // the validator to judge.
        return DffModel(h.version, frames, geometries, atomics)
    }

    private fun window(h: ChunkHeader): ByteReader = ByteReader(data, h.contentStart, h.contentEnd)

    /** Notes the Extension's children as unsupported; [ignore]d types stay silent. */
    private fun noteExtensionChildren(ext: ChunkHeader, ignore: Set<Int> = emptySet()) {
        val r = window(ext)
        while (r.remaining >= 12) {
            // Unlike clumpChild, a malformed child here throws and aborts the whole parse.
            val c = r.chunk()
            if (c.type !in ignore) unsupported.add(c.type)
            r.pos = c.contentEnd
        }
    }

    // ---- Frame list (flat Frame[]) ----

    private fun parseFrameList(h: ChunkHeader): List<Frame> {
        val r = window(h)
        val s = r.chunk()
        if (s.type != Rw.STRUCT) fail(IssueCode.UNEXPECTED_STRUCTURE, s.start, "frame list struct")
        val sr = window(s)
        val count = sr.i32()
        // Each frame record is 56 bytes: nine rotation floats, three position floats, then parent
        // and flags as ints. So 10 frames need 560 bytes after the count.
        if (count < 0 || count > Limits.MAX_FRAMES) fail(IssueCode.TOO_MANY_ELEMENTS, s.start, "frames=$count")
        // multiplyOrFail guards the count times 56 product before it is compared with remaining.
        if (sr.remaining < ByteReader.multiplyOrFail(count, 56)) fail(IssueCode.TRUNCATED, s.start, "frames=$count")
        val frames = ArrayList<Frame>(count)
        for (i in 0 until count) {
            val rot = sr.floats(9)
            val pos = sr.floats(3)
            val parent = sr.i32()
            val flags = sr.i32()
            frames.add(Frame(i, parent, rot, pos, flags))
        }
        // Moving to the struct's end instead of relying on sr keeps any extra struct bytes from
        // being read as extension chunks.
        r.pos = s.contentEnd
        // One Extension follows each frame: NodeName (0x253F2FE) and HAnim PLG (0x11E).
        for (i in 0 until count) {
            // Missing extensions only warn; the frames already read keep their default name and
            // bone data.
            if (r.remaining < 12) {
                issues.add(Issue(Severity.WARNING, IssueCode.UNEXPECTED_STRUCTURE, r.pos, "frame extensions missing from $i"))
                break
            }
            val e = r.chunk()
            // Extensions pair with frames by position, so the i-th chunk after the struct belongs
            // to frame i.
            if (e.type == Rw.EXTENSION) parseFrameExtension(e, frames[i]) else unsupported.add(e.type)
            r.pos = e.contentEnd
        }
        return frames
    }

    private fun parseFrameExtension(e: ChunkHeader, frame: Frame) {
        val r = window(e)
        while (r.remaining >= 12) {
            val c = r.chunk()
            when (c.type) {
                // If a frame extension holds several name chunks, the last one wins.
                Rw.FRAME_NAME -> frame.name = r.asciiOf(c)
                Rw.HANIM -> parseHAnim(c, frame)
                else -> unsupported.add(c.type)
            }
            r.pos = c.contentEnd
        }
    }

    private fun parseHAnim(c: ChunkHeader, frame: Frame) {
        val r = window(c)
        r.i32() // version
        frame.boneId = r.i32()
        // The node count is bounded at 256 before it sizes any arrays.
        val nodes = r.i32()
        if (nodes < 0 || nodes > Limits.MAX_HANIM_NODES) fail(IssueCode.TOO_MANY_ELEMENTS, c.start, "hanimNodes=$nodes")
        frame.hanimNodeCount = nodes
        // Node info follows; keep bone ids if well-formed.
        if (nodes > 0 && r.remaining >= nodes * 12 + 8) {
            r.skip(8)
            val ids = IntArray(nodes); val flags = IntArray(nodes)
            // The middle word of each node record is skipped without being stored.
            for (k in 0 until nodes) { ids[k] = r.i32(); r.skip(4); flags[k] = r.i32() }
            frame.hanimNodeIds = ids; frame.hanimNodeFlags = flags
        }
    }

    // ---- Geometry list / Geometry ----

    private fun parseGeometryList(h: ChunkHeader): List<Geometry> {
        val r = window(h)
        val s = r.chunk()
        if (s.type != Rw.STRUCT) fail(IssueCode.UNEXPECTED_STRUCTURE, s.start, "geometry list struct")
        // The count comes only from the struct's first int. Each geometry must then follow as a
        // type 15 chunk, or the parse fails.
        val count = window(s).i32()
        if (count < 0 || count > Limits.MAX_GEOMETRIES) fail(IssueCode.TOO_MANY_ELEMENTS, s.start, "geometries=$count")
        r.pos = s.contentEnd
        val out = ArrayList<Geometry>(count)
        for (i in 0 until count) {
            val g = r.chunk()
            if (g.type != Rw.GEOMETRY) fail(IssueCode.UNEXPECTED_STRUCTURE, g.start, "expected geometry, type=${g.type}")
            out.add(parseGeometry(g))
            r.pos = g.contentEnd
        }
        return out
    }

    /**
     * Holds the Struct results of one geometry until the material list and extension, which can
     * come before or after it, are also read.
     */
    private class GeoStruct(
        val flags: Int, val vertexCount: Int, val triangleCount: Int,
        val positions: FloatArray, val normals: FloatArray?, val uv: FloatArray?,
        val hasPrelit: Boolean, val uvLayerCount: Int,
        val triIndices: IntArray, val triMaterial: IntArray,
    )

    private fun parseGeometry(h: ChunkHeader): Geometry {
        val r = window(h)
        var gs: GeoStruct? = null
        var materials = emptyList<Material>()
        var ext: ChunkHeader? = null
        while (r.remaining >= 12) {
            val c = r.chunk()
            when (c.type) {
                // Only the first Struct is parsed and later ones are skipped; the material list
                // likewise keeps only the last one seen.
                Rw.STRUCT -> if (gs == null) gs = parseGeometryStruct(c, h.version)
                Rw.MATERIAL_LIST -> materials = parseMaterialList(c, h.version) // material list
                // The extension is only remembered here and parsed after the loop, because skin
                // parsing needs the vertex count from the Struct, wherever it appears.
                Rw.EXTENSION -> ext = c
                else -> unsupported.add(c.type)
            }
            r.pos = c.contentEnd
        }
        val g = gs ?: fail(IssueCode.UNEXPECTED_STRUCTURE, h.start, "geometry has no struct")

        var skin: Skin? = null
        var binMeshes: List<BinMesh>? = null
        if (ext != null) {
            val er = window(ext)
            while (er.remaining >= 12) {
                val c = er.chunk()
                when (c.type) {
                    Rw.BIN_MESH -> binMeshes = parseBinMesh(c)
                    Rw.SKIN -> skin = parseSkin(c, g.vertexCount)
                    else -> unsupported.add(c.type)
                }
                er.pos = c.contentEnd
            }
        }
        return Geometry(g.flags, g.vertexCount, g.triangleCount, g.positions, g.normals,
            g.uv, g.hasPrelit, g.uvLayerCount, g.triIndices, g.triMaterial, materials, skin, binMeshes)
    }

    private fun parseGeometryStruct(c: ChunkHeader, version: Int): GeoStruct {
        val r = window(c)
        val flags = r.i32()
        val nTri = r.i32()
        val nVert = r.i32()
        val nMorph = r.i32()
        // 131070 triangles is twice the 65535-vertex cap. The triangle words below are read as
        // u16, so each index stays in 0..65535.
        if (nTri < 0 || nTri > Limits.MAX_TRIANGLES) fail(IssueCode.TOO_MANY_ELEMENTS, c.start, "triangles=$nTri")
        if (nVert < 0 || nVert > Limits.MAX_VERTICES) fail(IssueCode.TOO_MANY_ELEMENTS, c.start, "vertices=$nVert")
        if (nMorph < 1 || nMorph > Limits.MAX_MORPH_TARGETS)
            fail(IssueCode.TOO_MANY_ELEMENTS, c.start, "morphTargets=$nMorph")
        if (flags and Rw.GEO_NATIVE != 0) fail(IssueCode.NATIVE_GEOMETRY_UNSUPPORTED, c.start, "flags=0x" + Integer.toHexString(flags))

        // Files below version 0x34000 carry 12 extra bytes here, which are skipped.
        if (version < 0x34000) r.skip(12) // surface properties, present on older versions

        val hasPrelit = flags and Rw.GEO_PRELIT != 0
        // Prelit colours take four bytes per vertex and are skipped, not kept.
        if (hasPrelit) r.skip(nVert * 4)

        // Bits 16..23 of flags hold the UV set count; fall back to the classic textured flags
        // (0x80 for two sets, 0x4 for one) for files that do not set it.
        var texCount = (flags and 0x00FF_0000) ushr 16
        if (texCount == 0) {
            texCount = if (flags and Rw.GEO_TEXTURED2 != 0) 2 else if (flags and Rw.GEO_TEXTURED != 0) 1 else 0
        }
        if (texCount > Limits.MAX_UV_LAYERS) fail(IssueCode.TOO_MANY_ELEMENTS, c.start, "uvLayers=$texCount")
        var uv: FloatArray? = null
        if (texCount > 0) {
            uv = r.floats(nVert * 2) // first set only
            // Each extra UV set is nVert times two floats, or 8 bytes per vertex, so the sets
            // after the first are skipped.
            r.skip((texCount - 1) * nVert * 8)
        }

        // Triangles first, then morph vertices.
        if (r.remaining < nTri * 8) fail(IssueCode.TRUNCATED, c.start, "triangles=$nTri")
        val idx = IntArray(nTri * 3)
        val mat = IntArray(nTri)
        for (t in 0 until nTri) {
            // On disk the order is v2, v1, material, v3. Words 5, 7, 0, 9 are stored as indices 7,
            // 5, 9 with material 0, which swaps the first two vertices.
            val v2 = r.u16(); val v1 = r.u16(); val m = r.u16(); val v3 = r.u16()
            idx[t * 3] = v1; idx[t * 3 + 1] = v2; idx[t * 3 + 2] = v3
            mat[t] = m
        }

        var positions: FloatArray? = null
        var normals: FloatArray? = null
        // Every morph target is walked so the reader moves past it, but only target 0 supplies
        // positions and normals.
        for (m in 0 until nMorph) {
            r.skip(16) // bounding sphere
            val hasV = r.i32()
            val hasN = r.i32()
            if (hasV != 0) {
                if (m == 0) positions = r.floats(nVert * 3) else r.skip(nVert * 12)
            }
            if (hasN != 0) {
                if (m == 0) normals = r.floats(nVert * 3) else r.skip(nVert * 12)
            }
        }
        if (nMorph > 1 && !multiMorphReported) {
            multiMorphReported = true
            issues.add(Issue(Severity.WARNING, IssueCode.MULTI_MORPH, c.start, nMorph.toString()))
        }
        // A geometry whose first morph target has no vertices fails, even if later targets had
        // them.
        if (positions == null) fail(IssueCode.UNEXPECTED_STRUCTURE, c.start, "geometry has no vertices")
        // Any bytes left over in the Struct are reported with their count instead of failing.
        if (r.remaining != 0) issues.add(Issue(Severity.WARNING, IssueCode.TRAILING_BYTES, c.start, r.remaining.toString()))

        return GeoStruct(flags, nVert, nTri, positions, normals, uv, hasPrelit, texCount, idx, mat)
    }

    // ---- Material list / material ----

    private fun parseMaterialList(h: ChunkHeader, version: Int): List<Material> {
        val r = window(h)
        val s = r.chunk()
        if (s.type != Rw.STRUCT) fail(IssueCode.UNEXPECTED_STRUCTURE, s.start, "material list struct")
        val sr = window(s)
        val count = sr.i32()
        if (count < 0 || count > Limits.MAX_MATERIALS) fail(IssueCode.TOO_MANY_ELEMENTS, s.start, "materials=$count")
        // Each material slot is one int; this checks they all fit before any is read.
        if (sr.remaining < count * 4) fail(IssueCode.TRUNCATED, s.start, "materials=$count")
        val instance = IntArray(count)
        for (i in 0 until count) instance[i] = sr.i32()
        r.pos = s.contentEnd

        val out = ArrayList<Material>(count)
        for (i in 0 until count) {
            val inst = instance[i]
            when {
                // An instance of -1 means a full Material chunk follows in order, so the reader
                // consumes the next chunk.
                inst == -1 -> {
                    val m = r.chunk()
                    if (m.type != Rw.MATERIAL) fail(IssueCode.UNEXPECTED_STRUCTURE, m.start, "expected material, type=${m.type}")
                    out.add(parseMaterial(m, version))
                    r.pos = m.contentEnd
                }
                // A non-negative instance reuses a material already built, so the same Material
                // object may appear at several slots. Only earlier slots are allowed, and forward
                // references fall to the else branch.
                inst in 0 until out.size -> out.add(out[inst])
                else -> {
                    issues.add(Issue(Severity.WARNING, IssueCode.UNEXPECTED_STRUCTURE, h.start, "material instance $inst at $i"))
                    // A placeholder with rgba -1 and no textures keeps the list's length equal to
                    // count, so triangle material indices still line up.
                    out.add(Material(-1, null, null))
                }
            }
        }
        return out
    }

    private fun parseMaterial(h: ChunkHeader, version: Int): Material {
        val r = window(h)
        // Stays -1 when the material has no Struct child.
        var rgba = -1
        var texName: String? = null
        var maskName: String? = null
        while (r.remaining >= 12) {
            val c = r.chunk()
            when (c.type) {
                Rw.STRUCT -> {
                    val sr = window(c)
                    sr.i32() // flags
                    rgba = sr.i32()
                }
                Rw.EXTENSION -> noteExtensionChildren(c)
                Rw.TEXTURE -> { // texture
                    var strings = 0
                    val tr = window(c)
                    while (tr.remaining >= 12) {
                        val t = tr.chunk()
                        if (t.type == Rw.STRING) { // string
                            // The first string child becomes the texture name and the second the
                            // mask name; any later strings are counted but ignored.
                            when (strings++) { 0 -> texName = tr.asciiOf(t); 1 -> maskName = tr.asciiOf(t) }
                        } else if (t.type == Rw.EXTENSION) {
                            noteExtensionChildren(t)
                        }
                        tr.pos = t.contentEnd
                    }
                }
                else -> unsupported.add(c.type)
            }
            r.pos = c.contentEnd
        }
        return Material(rgba, texName, maskName)
    }

    // ---- BinMesh PLG (0x50E): per-material index lists ----

    private fun parseBinMesh(h: ChunkHeader): List<BinMesh>? {
        val r = window(h)
        val flags = r.i32()
        val count = r.i32()
        val total = r.i32()
        // Only flags 0 is decoded here. Any other value gives a warning and no BinMesh list, so
        // the geometry's binMeshes stays null.
        if (flags != 0) {
            issues.add(Issue(Severity.WARNING, IssueCode.UNSUPPORTED_CHUNKS, h.start, "binmesh flags=$flags"))
            return null
        }
        if (count < 0 || count > 1024) fail(IssueCode.TOO_MANY_ELEMENTS, h.start, "binMeshes=$count")
        // 393210 equals three indices for each of the 131070 triangles allowed by the geometry
        // Struct.
        if (total < 0 || total > 393210) fail(IssueCode.TOO_MANY_ELEMENTS, h.start, "binMeshIndices=$total")
        val out = ArrayList<BinMesh>(count)
        // The running sum is a Long so adding many large counts cannot overflow before the total
        // check.
        var sum = 0L
        for (i in 0 until count) {
            val n = r.i32()
            val mat = r.i32()
            if (n < 0 || n > total || r.remaining < n * 4) fail(IssueCode.TRUNCATED, h.start, "binMesh=$i indices=$n")
            sum += n
            if (sum > total) fail(IssueCode.UNEXPECTED_STRUCTURE, h.start, "binMesh index total exceeded")
            val indices = IntArray(n)
            for (j in 0 until n) indices[j] = r.i32()
            out.add(BinMesh(mat, indices))
        }
        // A sum below the declared total only warns, because the lists read so far are still
        // usable.
        if (sum != total.toLong()) issues.add(Issue(Severity.WARNING, IssueCode.UNEXPECTED_STRUCTURE, h.start, "binMesh total=$total sum=$sum"))
        return out
    }

    // ---- Skin PLG (0x116): understood only when the chunk size matches the expected layout ----

    private fun parseSkin(h: ChunkHeader, vertexCount: Int): Skin? {
        val r = window(h)
        val numBones = r.u8()
        val numUsed = r.u8()
        val maxW = r.u8()
        r.u8()
        // The layout is: four header bytes, numUsed one-byte ids, four index bytes and four weight
        // floats per vertex, sixteen floats per bone, and 12 more bytes. With 2 bones, 2 used and
        // 3 vertices that is 2+4+12+48+128+12 = 206. Any other chunk size returns null and skips
        // the skin.
        val expected = numUsed + 4L + vertexCount * 4L + vertexCount * 16L + numBones * 64L + 12L
        if (expected != h.size.toLong()) {
            issues.add(Issue(Severity.WARNING, IssueCode.SKIN_FORMAT_UNKNOWN, h.start,
                "size=${h.size} expected=$expected bones=$numBones used=$numUsed"))
            return null
        }
        // The used bone ids are read before the per-vertex data, matching the order in the size
        // formula.
        val used = IntArray(numUsed) { r.u8() }
        val indices = r.bytes(vertexCount * 4)
        val weights = r.floats(vertexCount * 4)
        val matrices = r.floats(numBones * 16)
        return Skin(numBones, maxW, used, indices, weights, matrices)
    }

    // ---- Atomic ----

    private fun parseAtomic(h: ChunkHeader): Atomic {
        val r = window(h)
        var frame = -1; var geom = -1; var flags = 0
        while (r.remaining >= 12) {
            val c = r.chunk()
            when (c.type) {
                Rw.STRUCT -> {
                    val sr = window(c)
                    frame = sr.i32(); geom = sr.i32()
                    // A struct only 8 bytes long still parses, and flags then stays 0.
                    if (sr.remaining >= 4) flags = sr.i32()   // flags are optional
                }
                // Atomic extension children that are expected and not reported.
                Rw.EXTENSION -> noteExtensionChildren(c, setOf(Rw.RIGHT_TO_RENDER, Rw.MATFX, Rw.PIPELINE_SET, Rw.SKY_GFX))
                else -> unsupported.add(c.type)
            }
            r.pos = c.contentEnd
        }
        return Atomic(frame, geom, flags)
    }

    companion object {
        /**
         * A new instance per call keeps the issues, the unsupported set and the one-shot flags
         * from carrying over between files.
         */
        fun parse(data: ByteArray): DffParseResult = DffParser(data).run()
    }
}
