/*
 * Turns OBJ bytes into an InternalMesh, or into a failure carrying issues, in one pass over the
 * text. Vertex attributes are buffered raw as read. Each face corner is resolved against the
 * counts seen so far, then deduplicated into output vertices keyed by its position, uv and normal
 * references. Triangles and their material indices are collected alongside. After the pass,
 * attributes that only some corners had are dropped. Growable float and int buffers hold all of
 * this, and a capped issue list collects warnings.
 */
package zen.gtasaskinstudio.app.obj

import zen.gtasaskinstudio.app.model.InternalMaterial
import zen.gtasaskinstudio.app.model.InternalMesh
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.IssueCode
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.rw.Severity

/**
 * Parses OBJ text into an InternalMesh.
 *
 * Decisions:
 * - Only the `v`, `vt`, `vn`, `f` and `usemtl` directives are interpreted; `mtllib` is reported
 *   as ignored, anything else is skipped.
 * - Faces are fan-triangulated. Fewer than 3 corners is an `OBJ_FACE_INVALID` warning. Indices
 *   are 1-based or negative (relative to the last one); out of range -> `OBJ_FACE_INVALID`
 *   warning, the face is skipped.
 * - An output vertex is a unique triple (vi, vti, vni). If only some corners have vt (or vn),
 *   that attribute is dropped with an `OBJ_ATTRIBUTE_PARTIAL` warning.
 * - Faces before any `usemtl` use the "default" material; materials are in order of
 *   appearance and have no texture.
 * - More than 65535 vertices or 131070 triangles -> `TOO_MANY_ELEMENTS` failure.
 * - At most 100 issues are kept; the rest are only counted.
 */
object ObjImporter {

    /**
     * Size is checked before decoding, so an oversized file yields FILE_TOO_LARGE without building
     * the string.
     */
    fun parse(bytes: ByteArray): ObjParseResult {
        if (bytes.size > Limits.MAX_FILE_BYTES) {
            return ObjParseResult.Failure(
                listOf(
                    Issue(
                        Severity.ERROR,
                        IssueCode.FILE_TOO_LARGE,
                        -1,
                        bytes.size.toString(),
                    ),
                ),
            )
        }
        return try {
            // ISO-8859-1 maps each byte to one char, so decoding never fails, whatever the bytes.
            // Constructor require() failures in InternalMesh are IllegalArgumentException and land
            // in the catch below.
            Parser(String(bytes, Charsets.ISO_8859_1)).run()
        } catch (e: RuntimeException) {
            // Any runtime failure while parsing becomes a Failure result.
            ObjParseResult.Failure(listOf(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, -1, e.javaClass.simpleName)))
        }
    }

    private const val MAX_REPORTED = 100
    private const val DEFAULT_MATERIAL = "default"

    /**
     * Doubling array buffer starting at 256. Callers read data directly at indices below size;
     * capacity past size is unused.
     */
    private class FloatList {
        var data = FloatArray(256)
        var size = 0
        fun add(x: Float) {
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = x
        }
        /**
         * Copies only the filled prefix, so the result length equals size.
         */
        fun toArray(): FloatArray = data.copyOf(size)
    }

    private class IntList {
        var data = IntArray(256)
        var size = 0
        fun add(x: Int) {
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = x
        }
        fun toArray(): IntArray = data.copyOf(size)
    }

    private class Parser(private val text: String) {
        private val issues = ArrayList<Issue>()
        private var dropped = 0

        private val rawPos = FloatList()
        private val rawUv = FloatList()
        private val rawNrm = FloatList()
        /**
         * Counts vt/vn lines. readVertex always appends exactly n floats, so these equal
         * rawUv.size / 2 and rawNrm.size / 3.
         */
        private var rawUvCount = 0
        private var rawNrmCount = 0

        // Cache: (raw position index, raw uv index, raw normal index) -> output vertex index.
        private val outPos = FloatList()
        private val outUv = FloatList()
        private val outNrm = FloatList()
        private var outVertexCount = 0
        /**
         * The uv and normal parts of a key may be -2 (absent), so the same position with and
         * without a uv becomes two distinct output vertices.
         */
        private val outIndexOf = HashMap<Triple<Int, Int, Int>, Int>()

        private val tris = IntList()
        private val triMat = IntList()
        private var currentMaterial = -1 // -1 until the first usemtl or face

        private val materialNames = ArrayList<String>()
        private val materialIndex = HashMap<String, Int>()

        private var tooMany = false
        private var cornersWithUv = 0
        private var cornersWithoutUv = 0
        private var cornersWithNrm = 0
        private var cornersWithoutNrm = 0

        fun run(): ObjParseResult {
            var pos = 0
            var lineNo = 0
            // Scanning stops as soon as a limit trips; the rest of the text is never read.
            while (pos < text.length && !tooMany) {
                val end = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
                val raw = text.substring(pos, end)
                pos = end + 1
                // lineNo counts every line, blank and comment lines included, starting at 1.
                // trim() also strips a trailing '\r'.
                lineNo++
                val line = raw.trim()
                if (line.isEmpty() || line[0] == '#') continue
                // The line is trimmed and non-empty, so parts[0] always exists.
                val parts = line.split(WHITESPACE)
                when (parts[0]) {
                    "v" -> readVertex(parts, lineNo, rawPos, 3)
                    "vn" -> { readVertex(parts, lineNo, rawNrm, 3); rawNrmCount++ }
                    "vt" -> { readVertex(parts, lineNo, rawUv, 2); rawUvCount++ }
                    "f" -> readFace(parts, lineNo)
                    "usemtl" -> {
                        // A bare usemtl maps to the same "default" entry that faces before any
                        // usemtl use.
                        val name = if (parts.lastIndex >= 1) parts[1] else DEFAULT_MATERIAL
                        currentMaterial = materialFor(name)
                    }
                    // Reported on every occurrence.
                    "mtllib" -> report(Severity.INFO, IssueCode.OBJ_DIRECTIVE_IGNORED, "line $lineNo")
                    // Anything else is ignored silently.
                    else -> {}
                }
            }
            // The limit check comes first, so an over-limit file reports TOO_MANY_ELEMENTS rather
            // than "no valid faces". Earlier warnings are kept in the failure.
            if (tooMany) return fail(IssueCode.TOO_MANY_ELEMENTS, "vertices or triangles over limit")
            if (tris.size == 0) return fail(IssueCode.UNEXPECTED_STRUCTURE, "no valid faces")

            // The summary is added after the cap, so the final list can exceed 100 entries by up
            // to three summaries.
            if (dropped > 0) {
                issues += Issue(Severity.WARNING, IssueCode.OBJ_FACE_INVALID, -1, "+$dropped more")
            }
            if (cornersWithUv > 0 && cornersWithoutUv > 0) {
                issues += Issue(Severity.WARNING, IssueCode.OBJ_ATTRIBUTE_PARTIAL, -1, "uv")
            }
            if (cornersWithNrm > 0 && cornersWithoutNrm > 0) {
                issues += Issue(Severity.WARNING, IssueCode.OBJ_ATTRIBUTE_PARTIAL, -1, "normal")
            }
            // An attribute survives only if every accepted corner had it. With 4 corners, 3 of
            // which had uv, the uvs are dropped and one warning is given. With none having it, the
            // result is null and no warning is given.
            val keepUv = cornersWithUv > 0 && cornersWithoutUv == 0
            val keepNrm = cornersWithNrm > 0 && cornersWithoutNrm == 0

            // When uvs are kept, every output vertex came from a corner with real uv, so no
            // placeholder zeros remain.
            val uvs = if (keepUv) outUv.toArray() else null
            val normals = if (keepNrm) outNrm.toArray() else null

            // Materials named by usemtl but never used by a face still appear in the list.
            if (materialNames.isEmpty()) materialFor(DEFAULT_MATERIAL)
            val mesh = InternalMesh(
                positions = outPos.toArray(),
                normals = normals,
                uvs = uvs,
                triangles = tris.toArray(),
                triMaterial = triMat.toArray(),
                materials = materialNames.map { InternalMaterial(name = it, textureName = null) },
            )
            return ObjParseResult.Success(mesh, issues)
        }

        // ---- vertex attributes -----------------------------------------------------------

        private fun readVertex(parts: List<String>, lineNo: Int, dst: FloatList, n: Int) {
            // Values past the first n are ignored. Too few values, or one that does not parse,
            // zero all n components.
            var ok = parts.size - 1 >= n
            val values = FloatArray(n)
            if (ok) {
                for (i in 0 until n) {
                    val v = parts[i + 1].toFloatOrNull()
                    when {
                        v == null -> { ok = false; break }
                        v.isInfinite() || v.isNaN() -> {
                            // Non-finite values are replaced by 0 with a warning.
                            report(Severity.WARNING, IssueCode.NON_FINITE_VALUE, "line $lineNo")
                            values[i] = 0f
                        }
                        else -> values[i] = v
                    }
                }
            }
            if (!ok) report(Severity.WARNING, IssueCode.UNEXPECTED_STRUCTURE, "line $lineNo")
            // Exactly n floats are always appended, even on a bad line, so later face references
            // keep pointing at the right entries.
            for (i in 0 until n) dst.add(if (ok) values[i] else 0f)
        }

        // ---- faces -----------------------------------------------------------------------

        private fun readFace(parts: List<String>, lineNo: Int) {
            val n = parts.size - 1
            // A face with 3 or more corners passes this check but can still be rejected below.
            if (n < 3) {
                report(Severity.WARNING, IssueCode.OBJ_FACE_INVALID, "line $lineNo")
                return
            }
            // One invalid reference discards the whole polygon, before any corner is output.
            val refs = arrayOfNulls<Triple<Int, Int, Int>>(n)
            val corners = IntArray(n)
            val hasUv = BooleanArray(n)
            val hasNrm = BooleanArray(n)
            for (i in 0 until n) {
                val tok = parts[i + 1].split('/')
                val vi = resolve(tok[0], rawPos.size / 3)
                // -2 means the slot is empty, as in "v//vn", which differs from -1, a reference
                // that was present but invalid.
                val vti = if (tok.size >= 2 && tok[1].isNotEmpty()) resolve(tok[1], rawUvCount) else -2
                val vni = if (tok.size >= 3 && tok[2].isNotEmpty()) resolve(tok[2], rawNrmCount) else -2
                // References resolve against counts at this point, so a face may only refer to
                // attributes defined above it.
                if (vi < 0 || (tok.size >= 2 && tok[1].isNotEmpty() && vti < 0) ||
                    (tok.size >= 3 && tok[2].isNotEmpty() && vni < 0)
                ) {
                    report(Severity.WARNING, IssueCode.OBJ_FACE_INVALID, "line $lineNo")
                    return
                }
                refs[i] = Triple(vi, vti, vni)
                hasUv[i] = vti >= 0
                hasNrm[i] = vni >= 0
            }
            for (i in 0 until n) {
                // If outputVertex trips the limit, the vertices already added are abandoned
                // because run() then fails.
                val (vi, vti, vni) = refs[i]!!
                corners[i] = outputVertex(vi, vti, vni)
                if (tooMany) return
            }
            // A face before any usemtl registers "default" on first use.
            if (currentMaterial < 0) currentMaterial = materialFor(DEFAULT_MATERIAL)
            // Fan triangulation.
            for (corner in 1 until n - 1) {
                // The limit is 65535 * 2 = 131070 triangles, checked before each add.
                if (tris.size / 3 >= InternalMesh.MAX_VERTICES * 2) { tooMany = true; return }
                // A quad with corners c0..c3 gives (c0,c1,c2) and (c0,c2,c3).
                tris.add(corners[0]); tris.add(corners[corner]); tris.add(corners[corner + 1])
                triMat.add(currentMaterial)
            }
            // Corner tallies include only faces that were fully accepted.
            for (i in 0 until n) {
                if (hasUv[i]) cornersWithUv++ else cornersWithoutUv++
                if (hasNrm[i]) cornersWithNrm++ else cornersWithoutNrm++
            }
        }

        /** 1-based reference (1 = first) or negative (relative to the last). -1 out of range/invalid. */
        private fun resolve(s: String, count: Int): Int {
            // With count 4: "1" gives 0, "4" gives 3, "-1" gives 3, "-4" gives 0, while "0", "5",
            // "-5" and text that is not a number give -1.
            val v = s.toIntOrNull() ?: return -1
            return when {
                v > 0 && v <= count -> v - 1
                v < 0 && count + v >= 0 -> count + v
                else -> -1
            }
        }

        private fun outputVertex(vi: Int, vti: Int, vni: Int): Int {
            val key = Triple(vi, vti, vni)
            outIndexOf[key]?.let { return it }
            // Returns a dummy 0. The caller must check tooMany right after.
            if (outVertexCount >= InternalMesh.MAX_VERTICES) { tooMany = true; return 0 }
            val id = outVertexCount++
            outPos.add(rawPos.data[vi * 3]); outPos.add(rawPos.data[vi * 3 + 1]); outPos.add(rawPos.data[vi * 3 + 2])
            if (vti >= 0) {
                outUv.add(rawUv.data[vti * 2]); outUv.add(rawUv.data[vti * 2 + 1])
            } else {
                // Uv and normal slots are always filled so outUv and outNrm stay aligned with
                // outPos per vertex.
                outUv.add(0f); outUv.add(0f) // placeholder; dropped if the partial attribute rule applies
            }
            if (vni >= 0) {
                outNrm.add(rawNrm.data[vni * 3]); outNrm.add(rawNrm.data[vni * 3 + 1]); outNrm.add(rawNrm.data[vni * 3 + 2])
            } else {
                // Zero normals have the same role as the uv placeholders above.
                outNrm.add(0f); outNrm.add(0f); outNrm.add(0f)
            }
            outIndexOf[key] = id
            return id
        }

        /**
         * Indices follow first appearance, so the first usemtl name is 0 and repeated names reuse
         * their index.
         */
        private fun materialFor(name: String): Int =
            materialIndex.getOrPut(name) {
                materialNames.add(name)
                materialNames.size - 1
            }

        // ---- issue accumulation ------------------------------------------------------------

        private fun report(severity: Severity, code: IssueCode, detail: String) {
            // Only the first 100 issues are stored; the rest are just counted.
            if (issues.size < MAX_REPORTED) {
                issues += Issue(severity, code, -1, detail)
            } else {
                dropped++
            }
        }

        private fun fail(code: IssueCode, detail: String): ObjParseResult.Failure {
            // issues + list makes a new list, so the parser's own list stays as it was.
            return ObjParseResult.Failure(issues + Issue(Severity.ERROR, code, -1, detail))
        }

        companion object {
            /**
             * Compiled once and shared by every parser instance.
             */
            private val WHITESPACE = Regex("\\s+")
        }
    }
}
