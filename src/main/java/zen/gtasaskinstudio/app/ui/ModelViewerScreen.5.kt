/*
 * Shows a loaded model's skin statistics and frame hierarchy as one scrolling list, and shows
 * diagnostic issues as cards coloured by severity. SkeletonTab flattens the frames through
 * FrameTree and draws each row indented by its depth. SectionHeader and StatLine supply the shared
 * heading and indented "label: value" styles. IssuesList shows a single message when there are no
 * issues, and otherwise one IssueCard per issue. tooLargeMessage builds the localized
 * file-size-limit text.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.scene.FrameTree
import zen.gtasaskinstudio.app.scene.LoadedModel

@Composable
private fun SkeletonTab(lang: Lang, loaded: LoadedModel) {
    val frames = loaded.model.frames
    // The flattening is keyed on the frames list, so it reruns only when that list changes. Each
    // row carries an index into frames and a nesting depth.
    val rows = remember(frames) { FrameTree.flatten(frames) }
    val stats = loaded.skinStats
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item { SectionHeader(str(lang, StrKey.SubsysGeometry)) }

        // When skinStats is null, one placeholder line replaces all the stat rows, but the
        // hierarchy section below is still drawn.
        if (stats == null) {
            item {
                Text(
                    str(lang, StrKey.SkeletonNoSkin),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        } else {
            item { StatLine(str(lang, StrKey.SkeletonGeometries), stats.geometryCount.toString()) }
            item { StatLine(str(lang, StrKey.SkeletonSpecials), stats.buildSpecialsCount.toString()) }
            item { StatLine(str(lang, StrKey.SkeletonBoundsPresent), stats.hasBounds.toString()) }
            item { StatLine(str(lang, StrKey.SkeletonSkinSize), stats.skinSize.toString()) }
            item { StatLine(str(lang, StrKey.SkeletonSkinBones), stats.bonesReferenced.toString()) }
            item { StatLine(str(lang, StrKey.SkeletonSkinWeights), stats.vertexWeightsTotal.toString()) }
            item {
                // Only the flags that are set are collected. With neither set, the line shows the
                // Common_None text; with both set, it shows the two labels joined by ", ".
                val flags = buildList {
                    if (stats.extraVertColors) add(str(lang, StrKey.SkeletonExtraVertColors))
                    if (stats.skinPlus2) add(str(lang, StrKey.SkeletonSkinPlus2))
                }
                StatLine(
                    str(lang, StrKey.SkeletonFlags),
                    if (flags.isEmpty()) str(lang, StrKey.Common_None) else flags.joinToString(", "),
                )
            }
        }

        // The count in the header is frames.size. The larger top padding separates this section
        // from the stats above it.
        item { SectionHeader("${str(lang, StrKey.SubsysHierarchy)} (${frames.size})", topPadding = 14.dp) }
        items(rows) { r ->
            val frame = frames[r.index]
            val nodeId = frame.hAnimNode?.nodeId
            // Frames whose full name is empty are shown by their index in angle brackets, for
            // example "<3>".
            val fullName = FrameTree.fullName(frames, r.index).ifEmpty { "<${r.index}>" }
            // Example: a null nodeId gives normal weight and the variant colour. A nodeId of 0, or
            // one above N.LAST_NODE_ID, gives bold. A nodeId inside 1..N.LAST_NODE_ID gives normal
            // weight in the onSurface colour.
            val isBone = nodeId != null && nodeId !in 1..N.LAST_NODE_ID
            // Each depth level adds two spaces, so depth 2 gets four leading spaces. Each row has
            // its own horizontal scroll state, so long indented names scroll instead of wrapping.
            Text(
                text = "  ".repeat(r.depth) + fullName,
                fontFamily = FontFamily.Monospace,
                fontWeight = if (isBone) FontWeight.Bold else FontWeight.Normal,
                color = if (nodeId != null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 1.dp),
            )
        }
    }
}

@Composable
private fun SectionHeader(text: String, topPadding: Dp = 4.dp) {
    Text(
        text = text,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = topPadding, bottom = 2.dp),
    )
}

@Composable
private fun StatLine(label: String, value: String) {
    Text(
        text = "  $label: $value",
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun IssuesList(lang: Lang, issues: List<Issue>, modifier: Modifier = Modifier) {
    // On an empty list, the caller's modifier is applied to the padded NoIssues text. Otherwise it
    // goes on the LazyColumn.
    if (issues.isEmpty()) {
        Text(str(lang, StrKey.NoIssues), modifier = modifier.padding(16.dp))
    } else {
        LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(issues) { issue -> IssueCard(lang, issue) }
        }
    }
}

@Composable
private fun IssueCard(lang: Lang, issue: Issue) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The tag text and its colour are both chosen from the same severity value, so every
            // severity gets a matching label and colour.
            Text(
                when (issue.severity) { Sev.ERROR -> "[ERROR]"; Sev.WARNING -> "[WARN]"; Sev.INFO -> "[INFO]" },
                fontWeight = FontWeight.ExtraBold,
                color = when (issue.severity) {
                    Sev.ERROR -> MaterialTheme.colorScheme.error
                    Sev.WARNING -> WarnColor
                    Sev.INFO -> OkColor
                },
            )
            // The issue code is shown through its localized diagnostic label, and the issue's own
            // message follows in the variant colour.
            Text(
                RwStrings.diagLabel(lang, issue.code),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(issue.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

fun tooLargeMessage(lang: Lang, maxMb: Int): String {
    // maxMb is passed as the single argument to the localized FileTooLarge format string.
    return fmt(lang, StrKey.FileTooLarge, maxMb)
}
