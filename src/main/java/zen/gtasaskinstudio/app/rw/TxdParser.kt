/*
 * Reads a TXD byte array into textures plus a list of Issue records, and parse is the only entry
 * point. run checks the size limit and expects a dictionary chunk whose STRUCT gives the texture
 * count. It then walks the child chunks, handing each texture chunk to parseTexture. The issues
 * list is shared state that both methods append to. A bad texture becomes a warning and is
 * skipped, while a broken dictionary throws ParseFailure and ends in Failure with every issue
 * gathered so far.
 */
package zen.gtasaskinstudio.app.rw

/**
 * Парсер RW TXD (TXD SA). Ошибки разбора собираются в Issue.
 *
 * Формат:
 *   TXD_DICTIONARY -> STRUCT(u16 count, ...) -> TXD_TEXTURE*
 *   TXD_TEXTURE -> STRUCT(заголовок + raw-пиксели)
 */
class TxdParser private constructor(private val data: ByteArray) {

    /**
     * This list is filled during one run; the constructor is private, so each instance serves
     * exactly one parse call.
     */
    private val issues = ArrayList<Issue>()

    private fun run(): TxdParseResult {
        // Inputs above 64 MiB are rejected before any chunk is read, with offset -1 and the byte
        // count as detail.
        if (data.size > Limits.MAX_FILE_BYTES) {
            return TxdParseResult.Failure(
                listOf(Issue(Severity.ERROR, IssueCode.FILE_TOO_LARGE, -1, data.size.toString()))
            )
        }
        return try {
            val root = ByteReader(data, 0, data.size)
            val dict = root.chunk()
            if (dict.type != TXD_DICTIONARY) {
                // fail throws, so nothing below runs when the root is not a dictionary.
                fail(IssueCode.UNEXPECTED_STRUCTURE, dict.start, "txd type=${dict.type}")
            }
            val dr = root.contentOf(dict)

            val ds = dr.chunk()
            // 1 — секция STRUCT
            if (ds.type != Rw.STRUCT) fail(IssueCode.UNEXPECTED_STRUCTURE, ds.start, "txd struct")
            // Only the first u16 of the dictionary STRUCT is used, and setting pos to contentEnd
            // skips anything else it holds.
            val textureCount = dr.contentOf(ds).u16()
            dr.pos = ds.contentEnd

            val textures = ArrayList<TxdTexture>()
            for (i in 0 until textureCount) {
                // 12 байт — заголовок секции
                if (dr.remaining < 12) {
                    // If fewer bytes remain than a chunk header needs, the count claims more than
                    // exists. The textures read so far are kept and a warning is recorded.
                    issues.add(Issue(Severity.WARNING, IssueCode.TRUNCATED, dr.pos, "textures=$textureCount read=$i"))
                    break
                }
                val tc = dr.chunk()
                if (tc.type == TXD_TEXTURE) {
                    // A texture that fails its own checks yields null and a warning, so the
                    // remaining entries are still read.
                    parseTexture(tc)?.let { textures.add(it) }
                } else {
                    issues.add(Issue(Severity.WARNING, IssueCode.UNSUPPORTED_CHUNKS, tc.start, "0x" + Integer.toHexString(tc.type)))
                }
                dr.pos = tc.contentEnd // устойчиво к пропуску неизвестной секции
            }
            TxdParseResult.Success(textures, issues)
        } catch (e: ParseFailure) {
            issues.add(e.issue)
            TxdParseResult.Failure(issues)
        } catch (e: RuntimeException) {
            // Any other RuntimeException is reported as an error issue that carries only the
            // exception's class name.
            issues.add(Issue(Severity.ERROR, IssueCode.UNEXPECTED_STRUCTURE, -1, e.javaClass.simpleName))
            TxdParseResult.Failure(issues)
        }
    }

    /** Битая/неподдержанная текстура -> Issue, возвращает null. */
    private fun parseTexture(tc: ChunkHeader): TxdTexture? {
        try {
            // Reading starts at this chunk's content, with its content end passed as the limit.
            val r = ByteReader(data, tc.contentStart, tc.contentEnd)
            val ts = r.chunk()
            // 1 — секция STRUCT
            if (ts.type != Rw.STRUCT) {
                issues.add(Issue(Severity.WARNING, IssueCode.TXD_TEXTURE_INVALID, tc.start, "no struct"))
                return null
            }
            val s = r.contentOf(ts)
            // The fields follow a fixed order: platform, filter flags, 32-byte name, 32-byte mask,
            // raster flags, format, packed size, level word, data size. The discarded i32 reads
            // only advance the reader.
            val platform = s.i32()
            if (platform != TxdFormat.PLATFORM_D3D9) {
                issues.add(Issue(Severity.WARNING, IssueCode.TXD_UNSUPPORTED_PLATFORM, tc.start, "platform=$platform"))
                return null
            }
            s.i32()                 // filter flags
            val name = asciiTrim(s.bytes(32))
            val mask = asciiTrim(s.bytes(32))
            s.i32()                 // rasterFormat flags
            val format = s.i32()
            val dims = s.i32()
            // Width is in the low 16 bits and height in the high 16; for example, 0x01000080 gives
            // 128x256.
            val width = dims and 0xFFFF
            val height = (dims ushr 16) and 0xFFFF
            // The level count is taken from bits 8..15 of this word.
            val levels = (s.i32() ushr 8) and 0xFF
            val dataSize = s.i32()

            // Sizes outside 1..4096 are rejected before any size calculation or byte copy.
            if (width !in 1..Limits.MAX_TEXTURE_DIM || height !in 1..Limits.MAX_TEXTURE_DIM) {
                issues.add(Issue(Severity.WARNING, IssueCode.TXD_TEXTURE_INVALID, tc.start, "$name ${width}x$height"))
                return null
            }
            val expected = TxdFormat.expectedSize(format, width, height)
            if (expected < 0) {
                issues.add(Issue(Severity.WARNING, IssueCode.TXD_UNSUPPORTED_FORMAT, tc.start, "$name fmt=0x" + Integer.toHexString(format)))
                return null
            }
            // The stored size must equal the level-0 size exactly, so the bytes match what
            // TxdDecoder reads for this format and size.
            if (dataSize.toLong() != expected) {
                issues.add(Issue(Severity.WARNING, IssueCode.TXD_DATA_SIZE_MISMATCH, tc.start, "$name size=$dataSize expected=$expected"))
                return null
            }
            // Only dataSize bytes, the level-0 data, are copied; nothing after them in the struct
            // is read.
            return TxdTexture(name, mask, width, height, levels, format, s.bytes(dataSize))
        } catch (e: ParseFailure) {
            // A ParseFailure in the struct or its header becomes a warning for this texture only,
            // keeping its detail text.
            issues.add(Issue(Severity.WARNING, IssueCode.TXD_TEXTURE_INVALID, tc.start, e.issue.detail))
            return null
        }
    }

    /**
     * Returns Nothing, so the compiler treats code after a call as unreachable.
     */
    private fun fail(code: IssueCode, offset: Int, detail: String = ""): Nothing =
        throw ParseFailure(Issue(Severity.ERROR, code, offset, detail))

    private fun asciiTrim(b: ByteArray): String =
        // Stops at the first zero byte, or uses every byte if there is none. Bytes outside
        // printable ASCII become '?'.
        ByteReader.ascii(b, 0, b.size)

    companion object {
        private const val TXD_DICTIONARY = 0x16
        private const val TXD_TEXTURE = 0x15

        /**
         * Each call builds a fresh parser, so issues never carry over between inputs.
         */
        fun parse(bytes: ByteArray): TxdParseResult = TxdParser(bytes).run()
    }
}
