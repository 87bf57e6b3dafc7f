package zen.gtasaskinstudio.app.rw

/** Полноценный материал: RGBA + текстура/маска. */
class Material(val rgba: Int, val textureName: String?, val maskName: String?)
