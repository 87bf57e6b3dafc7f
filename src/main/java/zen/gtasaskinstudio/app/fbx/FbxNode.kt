/*
 * Stores one parsed FBX record as its name, its properties in positional order, and its children.
 * child returns the first child with exactly that name, or null if none matches.
 */
package zen.gtasaskinstudio.app.fbx

/** A read FBX node record: name, positional properties, and child nodes. */
internal class FbxNode(
    val name: String,
    val props: List<Any>,          // Short/Boolean/Int/Float/Double/Long/String/ByteArray or FloatArray/DoubleArray/IntArray/LongArray/BooleanArray
    val children: List<FbxNode>,
) {
    fun child(name: String): FbxNode? = children.firstOrNull { it.name == name }
}
