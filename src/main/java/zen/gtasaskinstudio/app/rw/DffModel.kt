/*
 * The parsed content of one DFF clump: its frame list, geometry list and atomics, plus the
 * decoded RenderWare version of the clump chunk. Atomics point into the two lists by index.
 */
package zen.gtasaskinstudio.app.rw

/** One clump; [rwVersion] is decoded (e.g. 0x36003), not the raw library id. */
class DffModel(
    val rwVersion: Int,
    val frames: List<Frame>,
    val geometries: List<Geometry>,
    val atomics: List<Atomic>,
)
