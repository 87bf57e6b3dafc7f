package zen.gtasaskinstudio.app.rig

/**
 * Carries flat float buffers of bone lines and joint points.
 */
class AutoRigGeometry(
    val lines: FloatArray,
    val points: FloatArray,
)
