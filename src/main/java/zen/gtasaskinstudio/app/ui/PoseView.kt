package zen.gtasaskinstudio.app.ui

import zen.gtasaskinstudio.app.rig.AutoRigGeometry

/** Bundle of an auto-rig geometry, its shift values and optional vertex positions. */
class PoseView(
    val geometry: AutoRigGeometry,
    val shift: FloatArray,
    /** Optional vertex positions; null when not given. */
    val vertices: FloatArray? = null,
)
