package zen.gtasaskinstudio.app.ifp

/**
 * Decoded keyframes for one sequence. `rotations` holds 4 quaternion components per frame;
 * `translations` is null for rotation-only sequences (frame type 3) and holds x/y/z per frame
 * for type 4. `times` are the parser's normalised times (ticks/60).
 */
class IfpKeys(val times: FloatArray, val rotations: FloatArray, val translations: FloatArray?)
