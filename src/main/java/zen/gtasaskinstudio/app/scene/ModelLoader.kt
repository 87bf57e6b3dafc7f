/*
 * Turns raw DFF bytes into a LoadOutcome. DffParser runs first, and a failed parse becomes Failed
 * with its issues. A successful parse is wrapped with the geometry index chosen by SceneBuilder,
 * the skin stats at that index, and render buffers unless an error blocks them.
 */
package zen.gtasaskinstudio.app.scene

import zen.gtasaskinstudio.app.rw.DffParseResult
import zen.gtasaskinstudio.app.rw.DffParser
import zen.gtasaskinstudio.app.rw.Severity

/**
 * Parsing orchestrator: runs the pipeline (parse → fact model → render
 * geometry). No Android types here; it is fully JVM-testable.
 */
object ModelLoader {

    /**
     * Parse [bytes] and build everything the panels need.
     *
     * Renderability policy:
     *  - parse failure → [LoadOutcome.Failed] with the parser's issues;
     *  - any ERROR-severity issue in the parse result → `scene = null`,
     *    `issues` shown;
     *  - otherwise the scene is built for the model.
     */
    fun load(displayName: String?, sizeBytes: Long?, bytes: ByteArray): LoadOutcome =
        when (val r = DffParser.parse(bytes)) {
            is DffParseResult.Failure -> LoadOutcome.Failed(r.issues)
            is DffParseResult.Success -> {
                val gi = SceneBuilder.geometryIndex(r.model)
                // A single ERROR anywhere suppresses only the scene. The result is still Loaded,
                // so panels can show the model and its issues.
                val blocked = r.issues.any { it.severity == Severity.ERROR }
                LoadOutcome.Loaded(
                    LoadedModel(
                        displayName = displayName,
                        sizeBytes = sizeBytes,
                        model = r.model,
                        issues = r.issues,
                        geometryIndex = gi,
                        skinStats = r.skinStats[gi],
                        scene = if (blocked) null else SceneBuilder.build(r.model),
                    )
                )
            }
        }
}
