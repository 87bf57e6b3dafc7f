/*
 * Turns a raw ANP3 byte array into an IfpFile tree, or into an IfpResult.Failure naming the first
 * structural problem found. parse moves one running offset through the 36-byte headers and the
 * packed keyframe blocks, so every block must be read in file order. Keyframes are decoded by
 * readKeys only when withKeys is set; otherwise their bytes are skipped.
 */
package zen.gtasaskinstudio.app.ifp

/**
 * Parser for the ANP3 animation container.
 *
 * It walks the file header, then per animation its header, then per sequence its object header
 * followed by the compressed keyframes. Only frame types 3 and 4 are supported; other types are
 * rejected. All multi-byte integers are little-endian.
 */
object IfpReader {

    /**
     * Each header is a name field of up to 24 bytes followed by 32-bit fields.
     */
    private const val HEADER = 36
    private const val ANIM_HEADER = 36
    private const val OBJECT_HEADER = 36

    /**
     * These are fixed-point divisors: a stored rotation of 4096 decodes to 1.0, a stored
     * translation of 1024 decodes to 1.0, and a time of 60 decodes to one second.
     */
    private const val ROT_SCALE = 4096f
    private const val POS_SCALE = 1024f
    private const val TICKS_PER_SECOND = 60f

    /** Total byte size of one keyframe of [type], or -1 if the type is unsupported. */
    private fun frameBytes(type: Int): Int = when (type) {
        3 -> 10   // int16x4 quaternion + u16 time
        4 -> 16   // int16x4 quaternion + u16 time + 3x int16 translation
        else -> -1
    }

    /**
     * Structure is validated the same way whether or not withKeys asks for the frames to be
     * decoded.
     */
    fun parse(bytes: ByteArray, withKeys: Boolean = false): IfpResult {
        if (bytes.size < HEADER) return IfpResult.Failure("too short")
        // magic "ANP3"
        if (bytes[0] != 'A'.code.toByte() || bytes[1] != 'N'.code.toByte() ||
            bytes[2] != 'P'.code.toByte() || bytes[3] != '3'.code.toByte()
        ) return IfpResult.Failure("not ANP3")
        // File name is up to 24 bytes at offset 8; the animation count follows at offset 32.
        val fileName = cstr(bytes, 8)
        val animCount = u32(bytes, 32).toInt()
        // A u32 above Int.MAX_VALUE turns negative after toInt(), and the < 0 test rejects it. The
        // product is computed in Long so it cannot overflow. With 100 bytes, (100-36) allows only
        // one 36-byte animation header.
        if (animCount < 0 || animCount.toLong() * ANIM_HEADER > bytes.size - HEADER) {
            return IfpResult.Failure("bad animation count")
        }

        var off = HEADER
        val anims = mutableListOf<IfpAnimation>()
        for (a in 0 until animCount) {
            if (off + ANIM_HEADER > bytes.size) return IfpResult.Failure("truncated animation header")
            val animName = cstr(bytes, off)
            val objCount = u32(bytes, off + 24).toInt()
            off += ANIM_HEADER
            if (objCount < 0 || objCount.toLong() * OBJECT_HEADER > bytes.size - off) {
                return IfpResult.Failure("bad object count in $animName")
            }
            val seqs = mutableListOf<IfpSequence>()
            for (o in 0 until objCount) {
                if (off + OBJECT_HEADER > bytes.size) return IfpResult.Failure("truncated object header")
                val seqName = cstr(bytes, off)
                val frameType = u32(bytes, off + 24).toInt()
                val frameCount = u32(bytes, off + 28).toInt()
                val boneId = u32(bytes, off + 32)   // unsigned LE-32 at object header offset 32
                off += OBJECT_HEADER
                val fb = frameBytes(frameType)
                if (fb < 0) return IfpResult.Failure("unknown frame type $frameType")
                // For example, five type-4 frames need 80 bytes after the object header; if fewer
                // bytes remain, the input counts as truncated.
                if (frameCount < 0 || frameCount.toLong() * fb > bytes.size - off) {
                    return IfpResult.Failure("truncated frames in $animName/$seqName")
                }
                val keys = if (withKeys) readKeys(bytes, off, frameType, frameCount) else null
                // The offset always moves past the frames, decoded or not, so the next object
                // header is found.
                off += frameCount * fb
                seqs.add(IfpSequence(seqName, frameType, frameCount, boneId, keys))
            }
            anims.add(IfpAnimation(animName, seqs))
        }
        return IfpResult.Success(IfpFile(fileName, anims))
    }

    /**
     * Relies on parse having checked the byte range. Fills parallel per-frame arrays: four
     * rotation floats per frame, plus three translation floats for type 4 only.
     */
    private fun readKeys(b: ByteArray, start: Int, type: Int, frames: Int): IfpKeys {
        val fb = frameBytes(type)
        val times = FloatArray(frames)
        val rot = FloatArray(frames * 4)
        val tr: FloatArray? = if (type == 4) FloatArray(frames * 3) else null
        for (i in 0 until frames) {
            // Frame i starts at start + i*fb; for type 3, frame 2 begins 20 bytes in.
            val o = start + i * fb
            // Four int16 rotation components at o+0..+6; the one at o+6 is stored first.
            // /4096 recovers the normalised quaternion components.
            rot[i * 4] = s16(b, o + 6) / ROT_SCALE
            rot[i * 4 + 1] = s16(b, o + 0) / ROT_SCALE
            rot[i * 4 + 2] = s16(b, o + 2) / ROT_SCALE
            rot[i * 4 + 3] = s16(b, o + 4) / ROT_SCALE
            // Time u16 at offset 8, in 60 ticks per second.
            times[i] = u16(b, o + 8) / TICKS_PER_SECOND
            if (tr != null) {
                tr[i * 3] = s16(b, o + 10) / POS_SCALE
                tr[i * 3 + 1] = s16(b, o + 12) / POS_SCALE
                tr[i * 3 + 2] = s16(b, o + 14) / POS_SCALE
            }
        }
        return IfpKeys(times, rot, tr)
    }

    /**
     * Each byte is masked with 0xFF before shifting so that sign extension cannot set the higher
     * bits.
     */
    private fun u16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun s16(b: ByteArray, o: Int): Int = u16(b, o).toShort().toInt()
    /**
     * The result is a Long, so values up to 0xFFFFFFFF stay positive.
     */
    private fun u32(b: ByteArray, o: Int): Long =
        (b[o].toLong() and 0xFF) or ((b[o + 1].toLong() and 0xFF) shl 8) or
            ((b[o + 2].toLong() and 0xFF) shl 16) or ((b[o + 3].toLong() and 0xFF) shl 24)

    /**
     * Stops at the first zero byte or after 24 bytes, so a field with no terminator yields a
     * 24-character name.
     */
    private fun cstr(b: ByteArray, o: Int): String {
        var n = 0
        while (n < 24 && b[o + n].toInt() != 0) n++
        return String(b, o, n, Charsets.ISO_8859_1)
    }
}
