/*
 * Gathers RenderWare stream chunk type ids, geometry flag bits and a helper that turns a raw
 * library id into a comparable version number. Everything here is a constant except rwVersion,
 * which only does arithmetic on its argument.
 */
package zen.gtasaskinstudio.app.rw

/** Типы и флаги RenderWare streaming. */
object Rw {

    /** Декодирование версии RenderWare из library id (signed Int в файле). */
    fun rwVersion(libraryId: Int): Int =
        if ((libraryId and 0xFFFF_0000.toInt()) != 0) {
            // For example, 0x1803FFFF gives 0x30000 + 0x6000 + 0x03 = 0x36003.
            0x0003_0000 + ((libraryId shr 14) and 0x3FF00) + ((libraryId shr 16) and 0x3F)
        } else {
            // Ids with an empty upper half are shifted left 8 bits, so 0x0310 becomes 0x31000.
            libraryId shl 8
        }

    const val STRUCT = 0x0001
    const val STRING = 0x0002
    const val EXTENSION = 0x0003
    const val TEXTURE = 0x0006
    const val MATERIAL = 0x0007
    const val MATERIAL_LIST = 0x0008
    const val FRAME_LIST = 0x000E
    const val GEOMETRY = 0x000F
    const val CLUMP = 0x0010
    const val ATOMIC = 0x0014
    const val GEOMETRY_LIST = 0x001A
    const val RIGHT_TO_RENDER = 0x001F
    const val HANIM = 0x011E
    const val SKIN = 0x0116
    const val BIN_MESH = 0x050E
    const val MATFX = 0x0120           // Material Effects (на материале)
    const val PIPELINE_SET = 0x0253F2F3
    const val FRAME_NAME = 0x0253F2FE   // имя кадра
    const val SKY_GFX = 0x0000_EDED

    const val GEO_TRISTRIP = 0x01
    const val GEO_TEXTURED = 0x04
    const val GEO_PRELIT = 0x08
    const val GEO_TEXTURED2 = 0x80

    const val GEO_NATIVE = 0x0100_0000
}
