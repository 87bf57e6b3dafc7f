package zen.gtasaskinstudio.app.fbx

import zen.gtasaskinstudio.app.model.InternalMesh
import zen.gtasaskinstudio.app.rw.Issue

/**
 * Result of FBX parsing: the converted [InternalMesh] with its issues ([Success]),
 * or the issues that prevented conversion ([Failure]).
 */
sealed class FbxParseResult {
    /** Parse/convert succeeded. [mesh] holds the internal mesh. */
    class Success(val mesh: InternalMesh, val issues: List<Issue>) : FbxParseResult()
    /** The file could not be turned into a mesh. */
    class Failure(val issues: List<Issue>) : FbxParseResult()
}
