/*
 * A DFF parse ends either as a model with its issues and per-geometry skin stats, or as failure
 * issues only.
 */
package zen.gtasaskinstudio.app.rw

sealed class DffParseResult {
    /** [skinStats] is keyed by geometry index and holds only skinned geometries. */
    class Success(val model: DffModel, val issues: List<Issue>, val skinStats: Map<Int, SkinStats>) : DffParseResult()
    class Failure(val issues: List<Issue>) : DffParseResult()
}
