/*
 * Holds either a parsed mesh with its issues, or just issues on failure.
 */
package zen.gtasaskinstudio.app.obj

import zen.gtasaskinstudio.app.model.InternalMesh
import zen.gtasaskinstudio.app.rw.Issue

sealed class ObjParseResult {
    class Success(val mesh: InternalMesh, val issues: List<Issue>) : ObjParseResult()
    class Failure(val issues: List<Issue>) : ObjParseResult()
}
