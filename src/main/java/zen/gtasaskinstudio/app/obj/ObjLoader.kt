/*
 * Turns OBJ bytes into a renderable scene. ObjImporter parses the bytes; on success, MtlParser's
 * optional texture map renames each material's texture, InternalSceneBuilder builds the scene, and
 * counts come from the renamed mesh. Parse issues travel into either outcome.
 */
package zen.gtasaskinstudio.app.obj

import zen.gtasaskinstudio.app.model.InternalMaterial
import zen.gtasaskinstudio.app.model.InternalMesh
import zen.gtasaskinstudio.app.scene.InternalSceneBuilder

object ObjLoader {

    fun load(
        displayName: String?,
        sizeBytes: Long?,
        bytes: ByteArray,
        mtlBytes: ByteArray? = null,
    ): ObjLoadOutcome {
        return when (val r = ObjImporter.parse(bytes)) {
            is ObjParseResult.Failure -> ObjLoadOutcome.Failed(r.issues)
            is ObjParseResult.Success -> {
                // With no MTL bytes the map is empty, so every material falls back to its own
                // name.
                val texMap = mtlBytes?.let { MtlParser.parse(it) } ?: emptyMap()
                val mesh = withTextureNames(r.mesh, texMap)
                ObjLoadOutcome.Loaded(
                    displayName = displayName,
                    sizeBytes = sizeBytes,
                    scene = InternalSceneBuilder.build(mesh),
                    vertexCount = mesh.vertexCount,
                    triangleCount = mesh.triangleCount,
                    issues = r.issues,
                )
            }
        }
    }

    /**
     * Reuses the input mesh's geometry fields and rebuilds only the materials. A material missing
     * from texMap gets its own name as texture, e.g. "skin" absent maps to "skin".
     */
    fun withTextureNames(mesh: InternalMesh, texMap: Map<String, String>): InternalMesh =
        InternalMesh(
            mesh.positions, mesh.normals, mesh.uvs, mesh.triangles, mesh.triMaterial,
            mesh.materials.map { m -> InternalMaterial(m.name, texMap[m.name] ?: m.name) },
        )
}
