/*
 * Outcome of IfpReader.parse: either the parsed file or a failure reason.
 */
package zen.gtasaskinstudio.app.ifp

sealed class IfpResult {
    class Success(val file: IfpFile) : IfpResult()
    class Failure(val reason: String) : IfpResult()
}
