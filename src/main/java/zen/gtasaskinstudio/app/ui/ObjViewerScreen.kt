/*
 * Builds a text footer from the vertex and triangle counts, an optional MTL line and an optional
 * status line. It then stacks a ModelTab showing that footer above an optional issues list. The
 * issues list is capped at 160 dp, and the model tab fills the remaining height.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.SceneBuffers

/**
 * Standalone viewer for a loaded OBJ: the model tab with a summary footer and, when enabled,
 * the list of issues below it.
 */
@Composable
fun ObjViewerScreen(
    lang: Lang,
    scene: SceneBuffers,
    issues: List<Issue>,
    vertexCount: Int,
    triangleCount: Int,
    /** Name of the MTL picked alongside the OBJ, shown in the footer. */
    mtlName: String?,
    /** Whether to show the MTL line and the MTL picker. */
    showMtl: Boolean,
    onPickMtl: () -> Unit,
    textures: List<TxdTexture>,
    txdLabel: String?,
    onPickTxd: () -> Unit,
    modifier: Modifier = Modifier,
    statusLine: String? = null,
    exportName: String? = null,
) {
    // The localized summary takes the vertex count first, then the triangle count.
    val summary = fmt(lang, StrKey.ObjSummary, vertexCount, triangleCount)
    // With MTL display on, a second line shows either the label followed by the loaded name or the
    // none message.
    val base = if (showMtl) {
        val mtlLine = if (mtlName != null) {
            "${str(lang, StrKey.MtlLoaded)} $mtlName"
        } else str(lang, StrKey.MtlNone)
        "$summary\n$mtlLine"
    } else summary
    // A status line, when given, always comes last.
    val footer = if (statusLine != null) "$base\n$statusLine" else base

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The tab's MTL pick action is wired to onPickMtl only when MTL display is on; otherwise
        // it gets null.
        ModelTab(
            lang = lang,
            scene = scene,
            textures = textures,
            txdLabel = txdLabel,
            onPickTxd = onPickTxd,
            onPickMtl = if (showMtl) onPickMtl else null,
            extraFooter = footer,
            exportName = exportName,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        // Issues appear only when there are some and the global warnings setting is on.
        if (issues.isNotEmpty() && ZenSettings.showWarnings) {
            IssuesList(lang, issues, Modifier.fillMaxWidth().heightIn(max = 160.dp))
        }
    }
}
