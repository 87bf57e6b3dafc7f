package zen.gtasaskinstudio.app.model

class InternalMaterial(
    val name: String,
    /** Null when there is no texture. */
    val textureName: String?,
)
