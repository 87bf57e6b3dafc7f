/*
 * Parses a binary FBX file into a tree of FbxNode records. read checks the magic and reads the
 * version, which decides whether record headers use 32- or 64-bit lengths. It then pulls top-level
 * nodes from a Reader until a NULL record or the end of the data. The Reader keeps one shared
 * cursor, width flag and node counter, so wide must be set before node is called. node recurses
 * into prop and array, and every problem surfaces as an FbxFailure.
 */
package zen.gtasaskinstudio.app.fbx

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.IssueCode
import zen.gtasaskinstudio.app.rw.Severity

/**
 * Dependency-free binary-FBX **node tree** reader (32- and 64-bit node records).
 * Returns a generic node tree. Bounded and defensive: every length is checked against
 * the buffer before we slice, nesting depth and node count are capped, and failures are
 * the typed [FbxFailure].
 *
 * Format (binary):
 *  - magic "Kaydara FBX Binary  \x00", then u16 reserved + u32 version (>=7500 → 64-bit).
 *  - Node record: u32/u64 EndOffset, NumProps, PTL(propListLen), u8 NameLen, Name, then
 *    PTL bytes of property-entries `[u8 type][value…]` (primitives inline; arrays
 *    `u32 count, u32 encoding, u32 len, bytes`; S/R `u32 len, bytes`), then sub-nodes until
 *    `pos >= EndOffset`. The NEXT record starts exactly at EndOffset. A record whose
 *    EndOffset is 0 is the NULL record — the 13/25-byte terminator that ends a node's child list.
 */
internal object FbxBinaryReader {

    /**
     * Holds the header version together with the top-level nodes in file order.
     */
    class Document(val version: Int, val roots: List<FbxNode>)

    fun read(bytes: ByteArray): Document {
        /**
         * The size check also guarantees the version at bytes 23 to 26 is in range.
         */
        if (bytes.size < HEADER_SIZE || String(bytes, 0, MAGIC.length, Charsets.ISO_8859_1) != MAGIC) {
            throw FbxFailure(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, 0, "not binary FBX"))
        }
        val r = Reader(bytes)
        /**
         * The version sits after the 21-byte magic and the u16 reserved field. For example, 7400
         * gives 13-byte headers and 7500 gives 25-byte headers.
         */
        val version = r.buf.getInt(23)
        r.wide = version >= 7500
        r.pos = HEADER_SIZE
        val roots = ArrayList<FbxNode>()
        /**
         * Reading stops once a full header no longer fits, so trailing bytes shorter than a header
         * are ignored.
         */
        while (r.pos + r.headerSize <= bytes.size) {
            roots += r.node(0) ?: break          // NULL terminator reached
        }
        return Document(version, roots)
    }

    private const val MAGIC = "Kaydara FBX Binary  \u0000"
    private const val HEADER_SIZE = 27           // 21 magic + u16 + u32 version
    private const val MAX_DEPTH = 64
    private const val MAX_NODES = 2_000_000

    private class Reader(val data: ByteArray) {
        val buf: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 0
        var wide = false
        var nodes = 0
        /**
         * Three length fields plus the one-byte name length: 3·4+1 = 13, or 3·8+1 = 25.
         */
        val headerSize: Int get() = if (wide) 25 else 13

        /**
         * n is a Long, so pos + n cannot overflow Int. A negative n is also rejected.
         */
        private fun need(n: Long) {
            if (n < 0 || pos + n > data.size) {
                throw FbxFailure(Issue(Severity.ERROR, IssueCode.TRUNCATED, pos, "need=$n"))
            }
        }
        /**
         * The value is masked so a field of 2^31 or more stays positive instead of wrapping
         * negative.
         */
        private fun u32(): Long { need(4); val v = buf.getInt(pos).toLong() and 0xFFFFFFFFL; pos += 4; return v }
        /**
         * A 64-bit field with its top bit set reads as negative. As an endOffset it then fails the
         * endOffset < pos check.
         */
        private fun u64(): Long { need(8); val v = buf.getLong(pos); pos += 8; return v }
        private fun u8(): Int { need(1); return data[pos++].toInt() and 0xFF }

        /** Parse one node record; returns null at the NULL terminator. */
        fun node(depth: Int): FbxNode? {
            // depth counts nesting from 0 at the top level. nodes is shared across the whole
            // document, so the node cap is global, not per subtree.
            if (depth > MAX_DEPTH) throw FbxFailure(Issue(Severity.ERROR, IssueCode.TOO_MANY_ELEMENTS, pos, "depth"))
            if (++nodes > MAX_NODES) throw FbxFailure(Issue(Severity.ERROR, IssueCode.TOO_MANY_ELEMENTS, pos, "nodes"))
            val endOffset: Long; val numProps: Long; val propListLen: Long
            if (wide) { endOffset = u64(); numProps = u64(); propListLen = u64() }
            else { endOffset = u32(); numProps = u32(); propListLen = u32() }
            val nameLen = u8()
            // The whole header has already been consumed here, so the caller continues from just
            // after the terminator.
            if (endOffset == 0L) return null   // NULL record: just its (zero) header was consumed
            // The end must lie between the cursor and the buffer end, which also keeps the later
            // toInt exact.
            if (endOffset > data.size || endOffset < pos) {
                throw FbxFailure(Issue(Severity.ERROR, IssueCode.TRUNCATED, pos, "endOffset=$endOffset"))
            }
            need(nameLen.toLong())
            val name = String(data, pos, nameLen, Charsets.ISO_8859_1)
            pos += nameLen
            val props = ArrayList<Any>()
            val propsStart = pos
            // The property count is capped before toInt so a huge count cannot drive repeat.
            if (numProps > 8192) throw FbxFailure(Issue(Severity.ERROR, IssueCode.TOO_MANY_ELEMENTS, pos, "props=$numProps"))
            repeat(numProps.toInt()) { props += prop() }
            // The declared list length overrides how far property parsing got, clamped to the
            // buffer. A zero length leaves the cursor where parsing stopped.
            if (propListLen > 0) pos = (propsStart + propListLen).coerceAtMost(data.size.toLong()).toInt()
            val children = ArrayList<FbxNode>()
            if (pos < endOffset) {
                // Children are read until endOffset or until a NULL child record ends the list.
                while (pos < endOffset) children += node(depth + 1) ?: break
            }
            // The cursor always resyncs to endOffset, so any bytes the child loop did not consume
            // are skipped.
            pos = endOffset.toInt()            // next record starts exactly here
            return FbxNode(name, props, children)
        }

        private fun prop(): Any {
            // Each property starts with a one-byte ASCII type code that selects how its value is
            // read.
            val t = u8().toChar()
            return when (t) {
                'C' -> u8() != 0
                'Y' -> { need(2); val v = buf.getShort(pos); pos += 2; v }
                'I' -> { need(4); val v = buf.getInt(pos); pos += 4; v }
                'L' -> { need(8); val v = buf.getLong(pos); pos += 8; v }
                'F' -> { need(4); val v = buf.getFloat(pos); pos += 4; v }
                'D' -> { need(8); val v = buf.getDouble(pos); pos += 8; v }
                'S', 'R' -> { val len = u32(); if (len > (1 shl 26)) throw FbxFailure(Issue(Severity.ERROR, IssueCode.TOO_MANY_ELEMENTS, pos, "len=$len"))
                              // The length was capped at 2^26 just above, so toInt is exact. 'S'
                              // becomes an ISO-8859-1 string and 'R' stays raw bytes.
                              need(len); val slice = data.copyOfRange(pos, pos + len.toInt()); pos += len.toInt()
                              if (t == 'S') String(slice, Charsets.ISO_8859_1) else slice }
                'f', 'd', 'l', 'i', 'b' -> array(t)
                else -> throw FbxFailure(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, pos, "prop type '$t'"))
            }
        }

        /**
         * Reads the count, encoding and compressed-length header, then the element bytes, either
         * raw or zlib-inflated, as a primitive array.
         */
        private fun array(t: Char): Any {
            val count = u32(); val encoding = u32(); val compLen = u32()
            // 'b' arrays use one byte per element.
            val elem = when (t) { 'd', 'l' -> 8; 'f', 'i' -> 4; else -> 1 }
            val expected = count * elem
            // The cap keeps the decoded size at or below 2^26 bytes. For 'd' that allows up to
            // 67,108,864 / 8 = 8,388,608 elements.
            if (count > (1L shl 26) / elem) throw FbxFailure(Issue(Severity.ERROR, IssueCode.TOO_MANY_ELEMENTS, pos, "array=$count"))
            // Only encoding 0 is read raw. Any other value is treated as zlib data of compLen
            // bytes.
            val raw = if (encoding == 0L) {
                need(expected); val s = data.copyOfRange(pos, pos + expected.toInt()); pos += expected.toInt(); s
            } else {
                need(compLen); val inflated = inflate(data, pos, compLen.toInt(), expected.toInt()); pos += compLen.toInt(); inflated
            }
            // The typed views inherit little-endian order from this buffer.
            val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            val n = count.toInt()
            return when (t) {
                'd' -> DoubleArray(n).also { bb.asDoubleBuffer().get(it) }
                'f' -> FloatArray(n).also { bb.asFloatBuffer().get(it) }
                'i' -> IntArray(n).also { bb.asIntBuffer().get(it) }
                'l' -> LongArray(n).also { bb.asLongBuffer().get(it) }
                else -> BooleanArray(n) { raw[it].toInt() != 0 }
            }
        }

        /**
         * Inflates into a buffer of exactly the expected size. Any shortfall is reported as
         * TRUNCATED and malformed zlib as UNEXPECTED_STRUCTURE. end always releases the Inflater.
         */
        private fun inflate(src: ByteArray, off: Int, len: Int, expected: Int): ByteArray {
            val inf = Inflater()
            try {
                inf.setInput(src, off, len)
                val out = ByteArray(expected)
                var got = 0
                while (got < expected && !inf.finished()) {
                    val k = inf.inflate(out, got, expected - got)
                    // A zero-byte step that still needs input or a dictionary cannot progress, so
                    // the loop stops instead of spinning.
                    if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    got += k
                }
                if (got != expected) throw FbxFailure(
                    Issue(Severity.ERROR, IssueCode.TRUNCATED, off, "inflated=$got expected=$expected"))
                return out
            } catch (e: DataFormatException) {
                throw FbxFailure(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, off, "zlib"))
            } finally { inf.end() }
        }
    }
}
