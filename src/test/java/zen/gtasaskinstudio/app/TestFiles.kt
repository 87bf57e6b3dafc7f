/*
 * Model files that tests build in code: a small OBJ with its MTL, and a minimal binary FBX.
 */
package zen.gtasaskinstudio.app

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import zen.gtasaskinstudio.app.rw.le

object TestFiles {
    /** A quad and a triangle with v/vt/vn corners, one usemtl and an mtllib line. */
    fun obj(mtllib: String = "skin.mtl") = """
        mtllib $mtllib
        v 0 0 0
        v 1 0 0
        v 1 1 0
        v 0 1 0
        v 0 2 0
        vt 0 0
        vt 1 0
        vt 1 1
        vt 0 1
        vn 0 0 1
        usemtl body
        f 1/1/1 2/2/1 3/3/1 4/4/1
        f 4/4/1 3/3/1 5/1/1
    """.trimIndent()

    /**
     * The texture is named without folder or extension. ObjRulesTest expects the loader to report
     * only that bare name, for example "Body_Tex" for textures/Body_Tex.png.
     */
    fun mtl(texture: String) = "newmtl body\nKd 1 1 1\nmap_Kd textures/$texture.png\n"

    /** A binary FBX 7.4 with one Mesh geometry: a quad (4 vertices, 2 triangles). */
    fun fbx(): ByteArray {
        val out = ByteArrayOutputStream()
        // Binary FBX magic: the space-padded text and its zero byte, then the two bytes 0x1A and
        // 0, then version 7400 for FBX 7.4.
        out.write("Kaydara FBX Binary  \u0000".toByteArray(Charsets.ISO_8859_1))
        out.write(byteArrayOf(0x1A, 0)); out.write(le(7400))
        // Each node is a function of its own absolute start offset, because its header stores an
        // absolute end offset. head counts the 13 fixed bytes before the name: the three le values
        // and the one name-length byte. Children are laid out from just after the properties, and
        // any child list ends in a 13-byte zero record.
        fun node(name: String, props: ByteArray, nprops: Int, children: List<(Int) -> ByteArray> = emptyList()): (Int) -> ByteArray = { start ->
            val head = 13 + name.length
            var pos = start + head + props.size
            val kids = ByteArrayOutputStream()
            for (c in children) { val b = c(pos); kids.write(b); pos += b.size }
            if (children.isNotEmpty()) { kids.write(ByteArray(13)); pos += 13 }
            val b = ByteArrayOutputStream()
            b.write(le(pos)); b.write(le(nprops)); b.write(le(props.size)); b.write(name.length)
            b.write(name.toByteArray()); b.write(props); b.write(kids.toByteArray())
            b.toByteArray()
        }
        // Each typed property starts with a one-letter type code. The d and i arrays then give a
        // count, encoding 0 and a byte length before the raw little-endian values.
        fun str(s: String) = byteArrayOf('S'.code.toByte()) + le(s.length) + s.toByteArray(Charsets.ISO_8859_1)
        fun long(v: Long) = byteArrayOf('L'.code.toByte()) + ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()
        fun doubles(vararg d: Double) = byteArrayOf('d'.code.toByte()) + le(d.size, 0, d.size * 8) +
            ByteBuffer.allocate(d.size * 8).order(ByteOrder.LITTLE_ENDIAN).apply { d.forEach { putDouble(it) } }.array()
        fun ints(vararg v: Int) = byteArrayOf('i'.code.toByte()) + le(v.size, 0, v.size * 4) + le(*v)
        // PolygonVertexIndex marks a polygon's last corner as -(index + 1), so -4 closes the quad
        // on vertex 3.
        val geometry = node("Geometry", long(10) + str("Geometry::quad") + str("Mesh"), 3, listOf(
            node("Vertices", doubles(0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 1.0, 0.0), 1),
            node("PolygonVertexIndex", ints(0, 1, 2, -4), 1),
        ))
        // Objects starts at the stream's current length, so every end offset written by it and its
        // children is absolute. The 13 zero bytes after it close the top-level list.
        out.write(node("Objects", ByteArray(0), 0, listOf(geometry))(out.size()))
        out.write(ByteArray(13))
        return out.toByteArray()
    }

    /** An uncompressed 24-bit TGA of [w]×[h] red pixels. */
    fun tga(w: Int, h: Int): ByteArray =
        byteArrayOf(0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, w.toByte(), 0, h.toByte(), 0, 24, 0) +
            ByteArray(w * h * 3) { if (it % 3 == 2) -1 else 0 }
}
