/*
 * Shows a loaded model through ModelTab and, on request, an info dialog with three tabs: summary
 * counts, the frame list and the issue list. Whether the dialog is open and which tab is selected
 * are kept with rememberSaveable, so both survive configuration changes. The dialog opens only
 * through ModelTab's info callback and closes on dismiss or the close button. Tab positions map to
 * bodies purely by index, so the tab list and the when block that picks the body must stay in the
 * same order.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.LoadedModel

// Main screen composable: hosts the model tab and the info dialog with its tabs.
@Composable
fun ModelViewerScreen(
    lang: Lang,
    loaded: LoadedModel,
    textures: List<TxdTexture>,
    txdLabel: String?,
    onPickTxd: () -> Unit,
    modifier: Modifier = Modifier,
    statusLine: String? = null,
    exportName: String? = null,
) {
    var showInfo by rememberSaveable { mutableStateOf(false) }
    // Holds 0, 1 or 2 from the tab row; any other value would fall through to the issues body.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val scene = loaded.scene

    ModelTab(
        lang = lang,
        scene = scene,
        textures = textures,
        garageLabel = txdLabel,
        onPickGarageTxd = onPickTxd,
        modifier = modifier,
        statusLine = statusLine,
        exportName = exportName,
        onInfoClick = { showInfo = true },
    )

    if (showInfo) {
        // Order matters: index 0 shows InfoTab, 1 shows SkeletonTab, and everything else shows
        // IssuesList.
        val tabs = listOf(
            StrKey.TabInfo,
            StrKey.TabSkeleton,
            StrKey.TabIssues,
        )
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text(str(lang, StrKey.Close)) } },
            title = { Text(str(lang, StrKey.InfoTitle)) },
            text = {
                Column {
                    TabRow(selectedTabIndex = tab) {
                        tabs.forEachIndexed { index, key ->
                            val title = when (key) {
                                StrKey.TabIssues -> {
                                    val issueText = str(lang, StrKey.TabIssues)
                                    // The count is appended only when there are issues, so with
                                    // three issues the tab reads as the issues label followed by
                                    // "(3)", and with none it is the bare label.
                                    if (loaded.issues.isEmpty()) issueText else "$issueText (${loaded.issues.size})"
                                }
                                else -> str(lang, key)
                            }
                            Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                        }
                    }
                    // A fixed height gives the tab bodies, which scroll on their own, bounded
                    // constraints, and it keeps the dialog the same size when switching tabs.
                    Box(Modifier.fillMaxWidth().height(360.dp)) {
                        when (tab) {
                            0 -> InfoTab(lang, loaded)
                            1 -> SkeletonTab(lang, loaded)
                            else -> IssuesList(lang, loaded.issues, Modifier.fillMaxSize())
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun InfoTab(lang: Lang, loaded: LoadedModel) {
    val scene = loaded.scene
    // Clamped to at least 1, so a scene with no skeleton frames still reports one bone.
    val frameCount = maxOf(1, scene.skeleton.frameCount)
    // Cached per scene, so the sums below are not recomputed on every recomposition.
    val (verts, tris) = remember(scene, frameCount) {
        // Vertices per geometry are the vertex data size divided by the stride of the VertexFormat
        // built from its flags, so 3600 bytes at stride 36 gives 100. Missing flags or a
        // non-positive stride count as 0. Triangles are each mesh's index count divided by 3, so
        // 10 indices give 3.
        scene.geometry.values.fold(0L to 0L) { acc, geometry ->
            acc.first + (geometry.flags?.let(::VertexFormat)?.stride?.toLong()
                ?.let { if (it > 0L) geometry.vertexData.size / it else 0L } ?: 0L) to
                acc.second + geometry.meshes.sumOf { it.indices.size / 3 }
        }
    }
    SelectionContainer(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        Column {
            // The format is shown in normal weight, then a space, then the title in bold between
            // pushStyle and pop.
            Text(buildAnnotatedString { append(loaded.info.format); append(" "); pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(loaded.info.title); pop() }, style = MaterialTheme.typography.titleMedium)
            Text(loaded.info.details)
            Spacer(Modifier.height(8.dp))
            Text("${str(lang, StrKey.Geometries)}: ${scene.geometry.size} · ${str(lang, StrKey.Atomics)}: ${scene.atomics.size}")
            Text("${str(lang, StrKey.Vertices)}: $verts · ${str(lang, StrKey.Triangles)}: $tris")
            // Uses the same clamp to at least 1 as the frameCount above.
            Text("${maxOf(1, scene.skeleton.frameCount)} ${str(lang, StrKey.BoneCount)}")
        }
    }
}

@Composable
private fun SkeletonTab(lang: Lang, loaded: LoadedModel) {
    val scene = loaded.scene
    SelectionContainer(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        Column {
            Text("${str(lang, StrKey.Bones)}: ${maxOf(1, scene.skeleton.frameCount)}")
            // Frames with a non-negative parentIndex get a single two-space indent, however deep
            // they are; frames with a negative parentIndex are roots and print flush left.
            for (frame in scene.frames) Text("${if (frame.parentIndex >= 0) "  " else ""}${frame.nodeIndex}: ${frame.name}")
        }
    }
}

@Composable
fun IssuesList(lang: Lang, issues: List<Issue>, modifier: Modifier = Modifier) {
    // An empty list shows a centred "none" message and returns early, so no lazy list is built.
    if (issues.isEmpty()) {
        Box(modifier.padding(16.dp), contentAlignment = Alignment.Center) { Text(str(lang, StrKey.IssuesNone)) }
        return
    }
    SelectionContainer(modifier.padding(8.dp)) {
        LazyColumn {
            items(issues) { issue ->
                Text("${str(lang, if (issue.severity == IssueSeverity.ERROR) StrKey.IssuesError else StrKey.IssuesWarning)} · ${issue.message}", style = MaterialTheme.typography.bodyMedium)
                // The entry line appears only when it is non-null and not blank. It scrolls
                // sideways instead of wrapping when long.
                if (!issue.entry.isNullOrBlank()) Text(issue.entry, style = MaterialTheme.typography.labelSmall, modifier = Modifier.horizontalScroll(rememberScrollState()))
            }
        }
    }
}
