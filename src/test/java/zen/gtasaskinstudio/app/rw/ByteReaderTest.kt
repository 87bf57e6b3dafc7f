package zen.gtasaskinstudio.app.rw

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteReaderTest {

    @Test
    fun readsLittleEndianOnlyInsideItsWindow() {
        val data = byteArrayOf(9) + le(0x12345678) + byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0x80.toByte()) +
            le(1f.toRawBits()) + "ab".toByteArray() + byteArrayOf(7)
        val r = ByteReader(data, 1, data.size - 1)
        assertEquals(0x12345678, r.i32())
        assertEquals(0xFFFE, r.u16())
        assertEquals(0x80, r.u8())
        assertArrayEquals(floatArrayOf(1f), r.floats(1), 0f)
        assertEquals(2, r.remaining)
        // A failed read reports where it stood and does not move.
        assertEquals(IssueCode.TRUNCATED, failureCode { r.i32() })
        assertEquals(IssueCode.TRUNCATED, failureCode { r.skip(-1) })
        assertEquals(12, r.pos)
        assertArrayEquals("ab".toByteArray(), r.bytes(2))
        // The byte after the window exists in data but is out of reach.
        assertEquals(IssueCode.TRUNCATED, failureCode { r.u8() })
        assertEquals(IssueCode.TOO_MANY_ELEMENTS, failureCode { ByteReader.multiplyOrFail(Int.MAX_VALUE, 2) })
    }

    @Test
    fun chunkChecksSizeAndLeavesPosOnFailure() {
        val data = ByteArray(4) + rwChunk(2, "ab\u0000x".toByteArray()) + le(1, 100, 0x1803FFFF) + le(1, -1, 0)
        val r = ByteReader(data, 4, data.size)
        val h = r.chunk()
        assertEquals(listOf(2, 4, 4, 16, 20, 0x36003), listOf(h.type, h.size, h.start, h.contentStart, h.contentEnd, h.version))
        assertEquals(16, r.pos)
        // asciiOf reads by absolute range, stops at NUL and does not move pos.
        assertEquals("ab", r.asciiOf(h))
        assertEquals(16, r.pos)
        assertEquals(4, r.contentOf(h).remaining)
        r.pos = h.contentEnd
        assertEquals(IssueCode.CHUNK_EXCEEDS_PARENT, failureCode { r.chunk() }) // size 100 > what is left
        assertEquals(20, r.pos)
        r.pos = 32
        assertEquals(IssueCode.CHUNK_EXCEEDS_PARENT, failureCode { r.chunk() }) // negative size
        assertEquals(32, r.pos)
        val short = ByteReader(data, 20, 31)
        assertEquals(IssueCode.TRUNCATED, failureCode { short.chunk() })
        assertEquals(20, short.pos)
    }
}
