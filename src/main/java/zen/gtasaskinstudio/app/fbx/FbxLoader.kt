/*
 * Wraps FbxImporter.parse as an outcome. A parse failure's issues become Failed. On success, the
 * mesh is built into a scene by InternalSceneBuilder and returned as Loaded with its vertex and
 * triangle counts and the parse issues. displayName and sizeBytes pass through unchanged.
 */
package zen.gtasaskinstudio.app.fbx

import zen.gtasaskinstudio.app.obj.ObjLoadOutcome
import zen.gtasaskinstudio.app.scene.InternalSceneBuilder

/** Thin convenience wrapper: bytes in, [ObjLoadOutcome] out. */
object FbxLoader {

    fun load(displayName: String?, sizeBytes: Long?, bytes: ByteArray): ObjLoadOutcome =
        when (val r = FbxImporter.parse(bytes)) {
            is FbxParseResult.Failure -> ObjLoadOutcome.Failed(r.issues)
            is FbxParseResult.Success -> ObjLoadOutcome.Loaded(
                displayName, sizeBytes, InternalSceneBuilder.build(r.mesh),
                r.mesh.vertexCount, r.mesh.triangleCount, r.issues,
            )
        }
}
