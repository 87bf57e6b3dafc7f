/*
 * Holds validation issues and per-skin stats; any ERROR issue sets hasErrors.
 */
package zen.gtasaskinstudio.app.rw

/** Результат валидации. */
class ValidationReport(
    val issues: List<Issue>,
    val skinStats: Map<Int, SkinStats>,
) {
    val hasErrors: Boolean get() = issues.any { it.severity == Severity.ERROR }
}
