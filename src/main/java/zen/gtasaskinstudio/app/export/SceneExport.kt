/*
 * Converts the on-screen scene into DFF export input and bytes. run computes the weights first
 * because toInput needs them. toInput then unpacks the interleaved vertex buffer and the index
 * range of each draw into flat arrays for DffExportBuilder. weightsFor and toInput both read six
 * floats per vertex with position first, so a layout change must touch both.
 */
package zen.gtasaskinstudio.app.export

import java.io.IOException
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rig.AutoWeightResult
import zen.gtasaskinstudio.app.rig.AutoWeights
import zen.gtasaskinstudio.app.scene.SceneBuffers

/**
 * Orchestrates export from the on-screen [SceneBuffers]. Decodes the packed
 * mesh back to positions/normals/uvs/triangles, rebuilds the weights, and
 * routes through the pure bytes-in/bytes-out [DffExportBuilder]. Failed weights → blocked.
 */
object SceneExport {

    fun toInput(
        scene: SceneBuffers,
        rig: AutoRigResult,
        weights: AutoWeightResult,
        flipUv: Boolean,
        applySwing: Boolean = true,
    ): ExportInput {
        val n = scene.vertexCount
        val pos = FloatArray(3 * n)
        val nor = FloatArray(3 * n)
        for (v in 0 until n) {
            for (k in 0..2) {
                // Each vertex holds six floats, position then normal: vertex 2 takes its position
                // from vertices[12..14] and its normal from [15..17].
                pos[3 * v + k] = scene.vertices[6 * v + k]
                nor[3 * v + k] = scene.vertices[6 * v + 3 + k]
            }
        }
        // The V coordinate is flipped back unless flipUv is set.
        val uv = if (scene.uvs.size == 2 * n) {
            // Built only when there are exactly two UVs per vertex, else null; with flipUv false,
            // a v of 0.25 becomes 0.75.
            FloatArray(2 * n) { i ->
                if (i % 2 == 1) { val v = scene.uvs[i]; if (flipUv) v else 1f - v }
                else scene.uvs[i]
            }
        } else null

        var triCount = 0
        // Integer division drops leftover indices: a draw with count 7 yields two triangles, and
        // the loop below stops at the same point.
        for (d in scene.draws) triCount += d.count / 3
        val tri = IntArray(3 * triCount)
        val triMat = IntArray(triCount)
        var t = 0
        for (d in scene.draws) {
            var i = 0
            while (i + 2 < d.count) {
                // Reads each stored index as unsigned 16-bit, so a stored -1 becomes 65535.
                for (k in 0..2) tri[3 * t + k] = scene.indices[d.start + i + k].toInt() and 0xFFFF
                triMat[t] = d.materialIndex
                t++
                i += 3
            }
        }
        // An empty material list still gives one unnamed submesh.
        val names: List<String?> = if (scene.materialNames.isEmpty()) listOf(null) else scene.materialNames
        return ExportInput(pos, nor, uv, tri, triMat, names, rig, weights, applySwing)
    }

    /** Rebuild the weights the exporter expects, from the scene's bind positions. */
    fun weightsFor(scene: SceneBuffers, rig: AutoRigResult): AutoWeightResult? {
        val n = scene.vertexCount
        // Uses the same position layout as toInput: i = 4 is the y of vertex 1, read from
        // vertices[7].
        val pos = FloatArray(3 * n) { i -> scene.vertices[6 * (i / 3) + i % 3] }
        val wire = scene.wireIndices
        val edges = IntArray(wire.size) { wire[it].toInt() and 0xFFFF }
        return AutoWeights.compute(pos, edges, rig)
    }

    /** Export the current scene to .dff bytes. */
    @Throws(IOException::class)
    fun run(scene: SceneBuffers, rig: AutoRigResult, flipUv: Boolean, applySwing: Boolean): ExportBytesResult {
        val w = weightsFor(scene, rig)
            ?: return ExportBytesResult.Blocked(
                listOf(ExportNote("Bobot otomatis gagal dihitung.", "The automatic weights could not be computed."))
            )
        return DffExportBuilder.buildBytes(toInput(scene, rig, w, flipUv, applySwing))
    }
}
