/*
 * A parse ends either as textures with warnings, or as failure issues only.
 */
package zen.gtasaskinstudio.app.rw

sealed class TxdParseResult {
    data class Success(val textures: List<TxdTexture>, val issues: List<Issue>) : TxdParseResult()
    data class Failure(val issues: List<Issue>) : TxdParseResult()
}
