/*
 * Checks how ObjImporter reads OBJ face forms and handles invalid faces. It also covers
 * MtlParser's texture, mtllib and .mtl choice rules, and the material names ObjLoader reports.
 * FbxImporter is run on TestFiles.fbx() when whole, when cut short and when given an oversized
 * length.
 */
package zen.gtasaskinstudio.app.obj

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import zen.gtasaskinstudio.app.TestFiles
import zen.gtasaskinstudio.app.fbx.FbxImporter
import zen.gtasaskinstudio.app.fbx.FbxParseResult
import zen.gtasaskinstudio.app.rw.IssueCode

class ObjRulesTest {
    private fun parse(text: String) = ObjImporter.parse(text.toByteArray())

    @Test fun faceForms() {
        val head = "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nvn 0 0 1\n"
        // -3 -2 -1 count back from the last vertex, so all five forms name the same triangle.
        for (f in listOf("f 1 2 3", "f 1/1 2/2 3/3", "f 1//1 2//1 3//1", "f 1/1/1 2/2/1 3/3/1", "f -3 -2 -1")) {
            val r = parse(head + f) as ObjParseResult.Success
            assertEquals(f, 1, r.mesh.triangleCount)
            assertArrayEquals(f, floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f), r.mesh.positions, 0f)
            // UVs exist only when a corner names a vt index, so "1//1" has none.
            assertEquals(f, f.contains("/") && !f.contains("//"), r.mesh.uvs != null)
        }
        // A face using index 9 with only 3 vertices is dropped with an issue, and the valid face
        // is kept. With no valid face left, the parse fails.
        val bad = parse(head + "f 1 2 9\nf 1 2 3") as ObjParseResult.Success
        assertEquals(1, bad.mesh.triangleCount)
        assertTrue(bad.issues.any { it.code == IssueCode.OBJ_FACE_INVALID })
        assertTrue(parse(head + "f 1 2 9") is ObjParseResult.Failure)
        val quad = parse(TestFiles.obj()) as ObjParseResult.Success
        assertEquals(3, quad.mesh.triangleCount)
        assertEquals("body", quad.mesh.materials.single().name)
    }

    @Test fun mtlParsing() {
        val map = MtlParser.parse("newmtl a\nmap_Kd -s 1 1 1 C:\\tex\\Skin.PNG\nmap_Kd other.png\nnewmtl b\nKd 1 1 1\n".toByteArray())
        // Only a material's first map_Kd counts, and its -s option is skipped. The Windows folder
        // and the extension are removed but the case is kept. b has no texture and so no entry.
        assertEquals(mapOf("a" to "Skin"), map)
        assertEquals("skin.mtl", MtlParser.mtllibName(TestFiles.obj("dir/skin.mtl").toByteArray()))
        val names = listOf("a.png", "model.mtl", "skin.mtl")
        // The mtllib name wins, compared case-insensitively, and next comes the OBJ's own base
        // name. With several files and no match the result is null, and a lone .mtl is taken.
        assertEquals("skin.mtl", MtlParser.pickMtl(names, "model.obj", "SKIN.mtl"))
        assertEquals("model.mtl", MtlParser.pickMtl(names, "model.obj", null))
        assertNull(MtlParser.pickMtl(names, "x.obj", null))
        assertEquals("only.mtl", MtlParser.pickMtl(listOf("a.png", "only.mtl"), "x.obj", null))
        val loaded = ObjLoader.load("m.obj", null, TestFiles.obj().toByteArray(), TestFiles.mtl("Body_Tex").toByteArray())
        assertEquals(listOf("Body_Tex"), (loaded as ObjLoadOutcome.Loaded).scene.materialNames)
    }

    @Test fun fbxQuadAndTruncation() {
        val bytes = TestFiles.fbx()
        val ok = FbxImporter.parse(bytes) as FbxParseResult.Success
        assertEquals(2, ok.mesh.triangleCount)
        val cut = FbxImporter.parse(bytes.copyOf(bytes.size - 40))
        assertEquals(IssueCode.TRUNCATED, (cut as FbxParseResult.Failure).issues.single().code)
        assertTrue(FbxImporter.parse(ByteArray(10)) is FbxParseResult.Failure)
        // A property-list length of billions is clamped to the buffer, not wrapped negative.
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("Vertices") - 5
        val huge = bytes.copyOf().also { for (i in 0..3) it[at + i] = 0xF0.toByte() }
        assertEquals(2, (FbxImporter.parse(huge) as FbxParseResult.Success).mesh.triangleCount)
    }
}
