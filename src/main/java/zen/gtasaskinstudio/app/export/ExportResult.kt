/*
 * Like ExportBytesResult, except that a success holds a DffModel instead of bytes; a block still
 * lists the reasons.
 */
package zen.gtasaskinstudio.app.export

import zen.gtasaskinstudio.app.rw.DffModel

/** Result of an export to a [DffModel]. */
sealed class ExportResult {
    class Success(
        val model: DffModel,
        val info: ExportInfo,
        val notes: List<ExportNote>,
    ) : ExportResult()

    class Blocked(val reasons: List<ExportNote>) : ExportResult()
}
