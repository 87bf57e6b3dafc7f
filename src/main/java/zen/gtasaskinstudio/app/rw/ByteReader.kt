/*
 * A little-endian reader over the window [start, end) of a shared byte array. pos is absolute,
 * so a caller can jump to any ChunkHeader offset. Every read checks the window first and throws
 * ParseFailure(TRUNCATED) instead of reading past it; chunk() also checks that the declared size
 * fits the window (CHUNK_EXCEEDS_PARENT) and leaves pos untouched when it fails.
 */
package zen.gtasaskinstudio.app.rw

/** Bounds-checked little-endian reads inside one chunk's content. */
class ByteReader(private val data: ByteArray, start: Int, private val end: Int) {

    init {
        require(start in 0..end && end <= data.size) { "window $start..$end of ${data.size}" }
    }

    /** Absolute offset of the next read. */
    var pos: Int = start
    val remaining: Int get() = end - pos

    /** Reads a chunk header and moves to its content; on failure pos stays where it was. */
    fun chunk(): ChunkHeader {
        val at = pos
        if (remaining < 12) fail(IssueCode.TRUNCATED, at, "chunk header, remaining=$remaining")
        val size = intAt(at + 4)
        if (size < 0 || size > remaining - 12) {
            fail(IssueCode.CHUNK_EXCEEDS_PARENT, at, "type=0x${Integer.toHexString(intAt(at))} size=$size")
        }
        val h = ChunkHeader(intAt(at), size, intAt(at + 8), at)
        pos = h.contentStart
        return h
    }

    /** A reader over [h]'s content. */
    fun contentOf(h: ChunkHeader): ByteReader = ByteReader(data, h.contentStart, h.contentEnd)

    fun i32(): Int { need(4); val v = intAt(pos); pos += 4; return v }

    fun u16(): Int {
        need(2)
        val v = (data[pos].toInt() and 0xFF) or ((data[pos + 1].toInt() and 0xFF) shl 8)
        pos += 2
        return v
    }

    fun u8(): Int { need(1); return data[pos++].toInt() and 0xFF }

    fun floats(n: Int): FloatArray {
        need(multiplyOrFail(n, 4))
        return FloatArray(n) { Float.fromBits(i32()) }
    }

    /** A copy of the next [n] bytes. */
    fun bytes(n: Int): ByteArray {
        need(n)
        val out = data.copyOfRange(pos, pos + n)
        pos += n
        return out
    }

    fun skip(n: Int) { need(n); pos += n }

    /**
     * [c]'s content as text, read by absolute range without moving pos: up to the first NUL and
     * at most [Limits.MAX_STRING] bytes.
     */
    fun asciiOf(c: ChunkHeader): String =
        ascii(data, c.contentStart, minOf(c.contentEnd, end, c.contentStart + Limits.MAX_STRING))

    private fun need(n: Int) {
        if (n < 0 || n > remaining) fail(IssueCode.TRUNCATED, pos, "need=$n remaining=$remaining")
    }

    private fun intAt(p: Int): Int =
        (data[p].toInt() and 0xFF) or ((data[p + 1].toInt() and 0xFF) shl 8) or
            ((data[p + 2].toInt() and 0xFF) shl 16) or ((data[p + 3].toInt() and 0xFF) shl 24)

    companion object {
        private fun fail(code: IssueCode, offset: Int, detail: String): Nothing =
            throw ParseFailure(Issue(Severity.ERROR, code, offset, detail))

        /** a × b, or ParseFailure(TOO_MANY_ELEMENTS) when the product overflows an Int. */
        fun multiplyOrFail(a: Int, b: Int): Int =
            try {
                Math.multiplyExact(a, b)
            } catch (e: ArithmeticException) {
                fail(IssueCode.TOO_MANY_ELEMENTS, -1, "$a*$b")
            }

        /**
         * Bytes [from, to) of [b] as text, stopping at the first zero byte. Bytes outside
         * printable ASCII become '?'.
         */
        internal fun ascii(b: ByteArray, from: Int, to: Int): String {
            val sb = StringBuilder()
            for (i in from until to) {
                val c = b[i].toInt() and 0xFF
                if (c == 0) break
                sb.append(if (c in 32..126) c.toChar() else '?')
            }
            return sb.toString()
        }
    }
}
