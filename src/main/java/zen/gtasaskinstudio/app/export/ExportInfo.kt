/*
 * Summary of an export: the applied scale plus the static swing of each bone, with the largest
 * swing and its bone picked out.
 */
package zen.gtasaskinstudio.app.export

class ExportInfo(
    /** Scale applied to the model on export. */
    val scale: Double,
    /** Largest static bone swing in degrees. */
    val maxSwingDegrees: Double,
    /** Name of the most-swung bone ("" if none). */
    val worstBone: String = "",
    /** Static bind swing (degrees) per bone name. */
    val swingByBone: Map<String, Double> = emptyMap(),
)
