package zen.gtasaskinstudio.app.rw

/** Геометрия: меши (flat triIndices/triMaterial), attribute-пул, материалы, опц. skin/binmesh. */
class Geometry(
    val flags: Int,
    val vertexCount: Int,
    val triangleCount: Int,
    val positions: FloatArray,
    val normals: FloatArray?,
    val uv: FloatArray?,
    val hasPrelit: Boolean,
    val uvLayerCount: Int,
    val triIndices: IntArray,        // триплеты: a,b,c,a,b,c,...
    val triMaterial: IntArray,
    val materials: List<Material>,
    val skin: Skin?,
    val binMeshes: List<BinMesh>?,
)
