/*
 * Either DFF bytes with export info and notes, or a block listing why none were produced.
 */
package zen.gtasaskinstudio.app.export

/** Result of the pure bytes-in/bytes-out export. */
sealed class ExportBytesResult {
    class Success(
        val bytes: ByteArray,
        val info: ExportInfo,
        val notes: List<ExportNote>,
    ) : ExportBytesResult()

    class Blocked(val reasons: List<ExportNote>) : ExportBytesResult()
}
