/*
 * Outcome of reading a SAF file: either its info, or a failure reason with an optional cause.
 */
package zen.gtasaskinstudio.app.saf

sealed class SafReadResult {
    data class Success(val info: SafFileInfo) : SafReadResult()
    data class Failure(val reason: SafFailureReason, val cause: Throwable? = null) : SafReadResult()
}
