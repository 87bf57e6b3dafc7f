/*
 * Shows a loaded model through ModelTab and, on request, an info dialog with three tabs: summary
 * counts, the frame list and the issue list. Whether the dialog is open and which tab is selected
 * are kept with rememberSaveable, so both survive configuration changes. The dialog opens only
 * through ModelTab's info callback and closes on dismiss or the close button. Tab positions map to
 * bodies purely by index, so the tab list and the when block that picks the body must stay in the
 * same order.
 */
package zen.gtasaskinstudio.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import zen.gtasaskinstudio.app.export.ZenFolder
import zen.gtasaskinstudio.app.gl.ModelGLView
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.i18n.strKey
import zen.gtasaskinstudio.app.rig.AutoRig
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.Rw
import zen.gtasaskinstudio.app.rw.Severity
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.FrameTree
import zen.gtasaskinstudio.app.scene.LoadedModel
import zen.gtasaskinstudio.app.scene.SceneBuffers
import zen.gtasaskinstudio.app.scene.withSkeleton
import zen.gtasaskinstudio.app.util.formatBytes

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
        txdLabel = txdLabel,
        onPickTxd = onPickTxd,
        modifier = modifier,
        extraFooter = statusLine,
        exportName = exportName,
        onInfo = { showInfo = true },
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
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text(str(lang, StrKey.ExportClose)) } },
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

/*
 * Renders a 3D model in GlHost with view toggles, per-material replacement textures, auto-rigging,
 * a rig test preview and export, all as one composable with local state. Data flows from scene,
 * through the rig result and pose preview into displayScene, and from there into GlHost. Export
 * runs as startExportFlow (permission check), then runExport, then runExportJob, and ends in a
 * result dialog whose Save-as button hands the pending bytes to the CreateDocument launcher and
 * writeExport. Most state is keyed on scene, so loading another model clears its rig, slot
 * textures and export state.
 */

/**
 * Model viewer with rigging and export controls.
 * Callers supply the file pickers.
 */
@Composable
fun ModelTab(
    lang: Lang,
    scene: SceneBuffers?,
    textures: List<TxdTexture>,
    txdLabel: String?,
    onPickTxd: () -> Unit,
    modifier: Modifier,
    onPickMtl: (() -> Unit)? = null,
    extraFooter: String? = null,
    flipDefault: Boolean = false,
    exportName: String? = null,
    onInfo: (() -> Unit)? = null,
) {
    // View toggles use rememberSaveable, so they survive configuration changes and are not reset
    // when the scene changes; all start off.
    var wire by rememberSaveable { mutableStateOf(false) }
    var colors by rememberSaveable { mutableStateOf(false) }
    val skeletonState = rememberSaveable { mutableStateOf(false) }
    var skeleton by skeletonState
    var texOn by rememberSaveable { mutableStateOf(false) }
    // Keyed on scene and flipDefault: a new model or a new default resets the flag to flipDefault,
    // discarding the user's choice.
    var flipUv by rememberSaveable(scene, flipDefault) { mutableStateOf(flipDefault) }
    // Counter passed to GlHost as a reset signal; only its change matters, not its value.
    var resetTick by remember { mutableIntStateOf(0) }
    val showRigState = remember { mutableStateOf(false) }
    var showRig by showRigState
    var showOptions by remember { mutableStateOf(false) }
    // Rig state is keyed on scene, so opening another model drops the rig, leaves test mode and
    // clears the mirror choice.
    val rigResultState = remember(scene) { mutableStateOf<AutoRigResult?>(null) }
    val rigResult by rigResultState
    var rigTest by remember(scene) { mutableStateOf(false) }
    val rigMirrorState = remember(scene) { mutableStateOf(false) }
    val rigMirror by rigMirrorState
    // Pose preview from the rig test, drawn into the overlay.
    var poseView by remember(scene) { mutableStateOf<PoseView?>(null) }
    // Chooses what GlHost draws. The scene is passed through unchanged when there is no scene, no
    // rig yet, or the model already carries its own skeleton. Otherwise the auto-rig skeleton is
    // overlaid.
    val displayScene = remember(scene, rigResult, poseView) {
        val r = rigResult
        if (scene == null || r == null || scene.skeletonLines.isNotEmpty()) scene
        else {
            // Rest-pose skeleton lines and points of the current rig result.
            val rigGeo = AutoRig.geometry(r)
            val pv = poseView
            // With no pose preview, only the rest skeleton is overlaid.
            if (pv == null) {
                scene.withSkeleton(rigGeo.lines, rigGeo.points)
            } else if (pv.shift[0] == 0f && pv.shift[1] == 0f && pv.shift[2] == 0f) {
                // A zero shift means the pose is drawn in place. Only the posed skeleton is shown,
                // with the posed vertices if supplied, otherwise the original ones.
                scene.withSkeleton(pv.geometry.lines, pv.geometry.points, vertices = pv.vertices ?: scene.vertices)
            } else {
                // A non-zero shift draws the rest and posed skeletons side by side. The center
                // moves halfway toward the shifted copy. For example, center (0,1,0) with shift
                // (2,0,0) gives (1,1,0).
                val newCenter = FloatArray(3) { a ->
                    scene.center[a] + pv.shift[a] * 0.5f
                }
                // Length of the shift vector. Half of it is added to the radius, so in the example
                // above a radius of 1 becomes 1 + 2 × 0.5 = 2.
                val displacement = sqrt(pv.shift[0] * pv.shift[0] + pv.shift[1] * pv.shift[1] + pv.shift[2] * pv.shift[2])
                scene.withSkeleton(
                    rigGeo.lines + pv.geometry.lines,
                    rigGeo.points + pv.geometry.points,
                    newCenter,
                    scene.radius + displacement * 0.5f,
                )
            }
        }
    }
    // Per-material replacement textures keyed by slot index, and the slot a
    // picker was opened for.
    var pickedSlot by remember(scene) { mutableStateOf<Int?>(null) }
    // Immutable map replaced on each change, so Compose sees every edit. Keyed on scene, so
    // overrides never carry over to another model.
    var slotTextures by remember(scene) { mutableStateOf<Map<Int, TxdTexture>>(emptyMap()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Export option, inverted into the swing flag when runExport starts.
    var exportNoSwing by remember(scene) { mutableStateOf(false) }
    // True while a job runs; runExport and startExportFlow both ignore taps while it is set.
    var exporting by remember(scene) { mutableStateOf(false) }
    // Title and body of the status dialog; non-null means the dialog is shown.
    var exportResult by remember(scene) { mutableStateOf<Pair<String, String>?>(null) }
    // Held as a MutableState object rather than a delegate so writeExport and runExportJob can set
    // or clear it. A non-null value enables the Save-as button.
    val pendingExport = remember(scene) { mutableStateOf<ByteArray?>(null) }
    // Sanitized file name used for exports.
    val baseName = ZenFolder.safeBaseName(exportName)

    // Result sink: the user picks a destination, we copy the bytes there.
    val createFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val bytes = pendingExport.value ?: return@rememberLauncherForActivityResult
        // A null uri means the picker was cancelled. Nothing is written, and the bytes stay
        // pending so Save-as can be tried again.
        if (uri != null) scope.launch { writeExport(context, lang, uri, bytes, pendingExport, setExportResult = { exportResult = it }) }
    }

    // Perform the export. Callers must already have the storage permission
    // required for the target path; this function only does the actual work.
    fun runExport() {
        // Export needs both a scene and a rig result; without either this silently does nothing.
        val sc = scene ?: return
        val rig = rigResult ?: return
        if (exporting) return
        // Options are read now, so toggling them while the job runs does not affect it.
        val flip = flipUv
        val swing = !exportNoSwing
        // Set before launching, so a second tap during the same frame is already rejected;
        // runExportJob clears it through setExporting.
        exporting = true
        scope.launch {
            runExportJob(context, lang, sc, rig, flip, swing, baseName, pendingExport, setExportResult = { exportResult = it }, setExporting = { exporting = it })
        }
    }
    // Android 11+ needs all-files access for the direct path; older versions
    // use the runtime storage permission.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) runExport()
        else exportResult = str(lang, StrKey.ExportBlockedTitle) to str(lang, StrKey.ExportPermission)
    }
    // Permission gate in front of runExport. Android 11+ checks all-files access; older versions
    // check WRITE_EXTERNAL_STORAGE.
    fun startExportFlow() {
        if (exporting) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without all-files access, the blocked dialog is shown and the system settings screen
            // is opened. Nothing reruns the export afterwards, so the user must tap Export again
            // after granting.
            if (Environment.isExternalStorageManager()) runExport()
            else {
                exportResult = str(lang, StrKey.ExportBlockedTitle) to str(lang, StrKey.ExportPermission)
                try {
                    // startActivity throws if no activity handles this settings action, so the
                    // exception is swallowed.
                    context.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")))
                } catch (_: Exception) {
                    // The status dialog already explains what is missing.
                }
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The requestPermission callback starts the export on grant, or shows the blocked
            // dialog on denial.
            requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else runExport()
    }

    // Status dialog for export outcomes and permission problems; the Pair is destructured into
    // title and body.
    exportResult?.let { (title, body) ->
        AlertDialog(
            onDismissRequest = { exportResult = null },
            confirmButton = { TextButton(onClick = { exportResult = null }) { Text(str(lang, StrKey.ExportClose)) } },
            dismissButton = {
                if (pendingExport.value != null) {
                    // Closes the status dialog, then opens the system create-document picker. The
                    // actual copy happens in the createFile callback.
                    TextButton(onClick = {
                        exportResult = null
                        createFile.launch(baseName)
                    }) { Text(str(lang, StrKey.ExportPickManually)) }
                }
            },
            title = { Text(title) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The body sits in a scroll column capped at 360dp, so long export reports
                    // stay readable.
                    Text(body, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }

    // External picker for replacing a slot's texture.
    val pickTexture = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        val slot = pickedSlot
        // The slot is captured before the dialog state is cleared, so the load still knows its
        // target while the slot dialog closes.
        pickedSlot = null
        if (slot != null && uri != null) {
            // The picture is read off the main thread; a decoded texture replaces slotTextures with
            // the slot added, and an unreadable one leaves the map as it was.
            scope.launch { loadSlotPickerTexture(context, uri)?.let { slotTextures = slotTextures + (slot to it) } }
        }
    }

    // Slot-picker dialog: opened by tapping a material.
    pickedSlot?.let { slot ->
        if (scene != null) {
            // Falls back to a label such as "#3" when there are fewer material names than the slot
            // index.
            val mname = scene.materialNames.getOrNull(slot) ?: "#$slot"
            val assigned = slotTextures[slot]
            AlertDialog(
                onDismissRequest = { pickedSlot = null },
                confirmButton = {
                    TextButton(onClick = { pickTexture.launch(arrayOf("*/*")) }) {
                        Text(str(lang, StrKey.SlotAssign))
                    }
                },
                dismissButton = {
                    Row {
                        if (assigned != null) {
                            // Removes only this slot's override, then closes the dialog.
                            TextButton(onClick = {
                                slotTextures = slotTextures - slot
                                pickedSlot = null
                            }) { Text(str(lang, StrKey.SlotClear)) }
                        }
                        TextButton(onClick = { pickedSlot = null }) { Text(str(lang, StrKey.SlotCancel)) }
                    }
                },
                title = { Text(fmt(lang, StrKey.SlotTitle, mname)) },
                text = {
                    Text(
                        if (assigned != null) str(lang, StrKey.SlotAttached) + " " + assigned.name
                        else str(lang, StrKey.SlotNone),
                    )
                },
            )
        }
    }

    // Snapshot for this composition, shared by the options footer and the bottom bar.
    val rigNow = rigResult
    // Auto-rigging is offered only for models without a skeleton of their own.
    val unrigged = scene != null && scene.skeletonLines.isEmpty()
    // A rig counts only for unrigged models, and it gates the export-only option below.
    val hasRig = unrigged && rigNow != null

    if (showOptions && scene != null) {
        AlertDialog(
            onDismissRequest = { showOptions = false },
            confirmButton = { TextButton(onClick = { showOptions = false }) { Text(str(lang, StrKey.ExportClose)) } },
            title = { Text(str(lang, StrKey.OptionsTitle)) },
            text = {
                // Scrolls so long option sets stay reachable.
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    LabeledCheck(str(lang, StrKey.Textures), texOn, Modifier.fillMaxWidth()) { texOn = it }
                    LabeledCheck(str(lang, StrKey.Wireframe), wire, Modifier.fillMaxWidth()) { wire = it }
                    LabeledCheck(str(lang, StrKey.MaterialColors), colors, Modifier.fillMaxWidth()) { colors = it }
                    LabeledCheck(str(lang, StrKey.ShowSkeleton), skeleton, Modifier.fillMaxWidth()) { skeleton = it }
                    LabeledCheck(str(lang, StrKey.FlipUv), flipUv, Modifier.fillMaxWidth()) { flipUv = it }
                    // This toggle reads and writes ZenSettings, not local state, so it is not
                    // reset by scene changes.
                    LabeledCheck(str(lang, StrKey.OptShowWarnings), ZenSettings.showWarnings, Modifier.fillMaxWidth(), ModelTabWarningsListener(context))
                    if (hasRig) {
                        // Shown only once a rig exists, since it affects nothing but the export.
                        LabeledCheck(str(lang, StrKey.ExportNoSwing), exportNoSwing, Modifier.fillMaxWidth()) { exportNoSwing = it }
                    }
                    // File openers.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The options dialog is closed before the caller's picker is opened, so
                        // the picker's result is not hidden behind it.
                        ActionButton(str(lang, StrKey.OpenTxd), {
                            showOptions = false
                            onPickTxd()
                        }, Modifier.weight(1f))
                        // The MTL opener appears only when the caller supplies a handler.
                        if (onPickMtl != null) {
                            ActionButton(str(lang, StrKey.OpenMtl), {
                                showOptions = false
                                onPickMtl()
                            }, Modifier.weight(1f))
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Incrementing is enough to make GlHost reset the camera.
                        ActionButton(str(lang, StrKey.ResetCamera), {
                            resetTick += 1
                            showOptions = false
                        }, Modifier.weight(1f))
                        if (onInfo != null) {
                            ActionButton(str(lang, StrKey.MenuInfo), {
                                showOptions = false
                                onInfo()
                            }, Modifier.weight(1f))
                        }
                    }
                    // Status footer.
                    val txdInfo = txdLabel ?: str(lang, StrKey.TxdNone)
                    // Each optional footer part carries its own leading newline and becomes ""
                    // when absent, so no blank lines appear.
                    val extra = extraFooter?.let { "\n$it" }.orEmpty()
                    val slotInfo = if (slotTextures.isNotEmpty())
                        "\n" + fmt(lang, StrKey.SlotCount, slotTextures.size) else ""
                    // Reports the up axis chosen by the rig after the help text.
                    val rigInfo = rigNow?.let {
                        "\n" + fmt(lang, StrKey.AutoRigUp, it.up.name) + ". " + str(lang, StrKey.AutoRigNote)
                    }.orEmpty()
                    Text(
                        str(lang, StrKey.ViewerHelp) + "\n" + txdInfo + extra + slotInfo + rigInfo,
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }

    Column(modifier = modifier) {
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null scene shows an error message instead of the GL view, and the bottom bar is
            // hidden as well. The message points at the Issues tab, so the info dialog keeps its
            // own button here.
            if (scene == null) Column {
                Text(
                    str(lang, StrKey.CannotRender),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                if (onInfo != null) ActionButton(str(lang, StrKey.MenuInfo), onInfo, Modifier.padding(horizontal = 16.dp))
            } else {
                // displayScene is nullable only in its type; here scene is non-null, so the
                // fallback is never empty. Tapping a material sets pickedSlot, which opens the
                // slot dialog.
                GlHost(
                    displayScene ?: scene,
                    textures,
                    wire,
                    colors,
                    skeleton,
                    texOn,
                    resetTick,
                    slotTextures,
                    { pickedSlot = it },
                    flipUv,
                    Modifier.fillMaxSize(),
                )
            }
        }
        // Bottom bar: the rig test panel while testing, otherwise the rig,
        // export and options buttons.
        if (scene != null) {
            Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                Column(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // While testing, the rig test panel replaces the whole button row.
                    if (rigTest && rigNow != null) {
                        RigTestPanel(
                            lang,
                            rigNow,
                            scene,
                            rigMirror,
                            // Changing the mirror reruns auto-rig with the new flag. The
                            // replaced rigResult recomputes displayScene.
                            ModelTabRigMirrorListener(scope, rigMirrorState, scene, rigResultState),
                            { poseView = it },
                            { rigTest = false },
                        )
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rig and export buttons appear only for models without their own
                            // skeleton; Options is always shown.
                            if (scene.skeletonLines.isEmpty()) {
                                if (rigNow == null) {
                                    // detectAndRig runs off the main thread. Once it returns,
                                    // the skeleton overlay is turned on and the rig summary opens.
                                    ActionButton(str(lang, StrKey.AutoRig), {
                                        scope.launch {
                                            detectAndRig(scene, rigMirrorState, rigResultState, skeletonState, showRigState)
                                            skeleton = true
                                            showRig = true
                                        }
                                    }, Modifier.weight(1f))
                                } else {
                                    // Turns on skeleton display so the test pose is visible.
                                    ActionButton(str(lang, StrKey.RigTest), {
                                        skeleton = true
                                        rigTest = true
                                    }, Modifier.weight(1f))
                                    // The label switches while exporting, and startExportFlow
                                    // ignores taps in that state.
                                    ActionButton(
                                        str(lang, if (exporting) StrKey.ExportWorking else StrKey.Export),
                                        ::startExportFlow,
                                        Modifier.weight(1f),
                                    )
                                }
                            }
                            ActionButton(str(lang, StrKey.MenuOptions), { showOptions = true }, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    // Rig summary, opened after auto-rigging completes.
    if (showRig) {
        AlertDialog(
            onDismissRequest = { showRig = false },
            confirmButton = { TextButton(onClick = { showRig = false }) { Text(str(lang, StrKey.ExportClose)) } },
            title = { Text(str(lang, StrKey.AutoRigTitle)) },
            text = {
                val r = rigResult
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    Text(str(lang, StrKey.AutoRigNote), style = MaterialTheme.typography.bodySmall)
                    if (r == null) {
                        Text(str(lang, StrKey.AutoRigNone))
                    } else {
                        Text(fmt(lang, StrKey.AutoRigUp, r.up.name), modifier = Modifier.padding(vertical = 4.dp))
                        // Each joint prints as its bone name left-padded to 18 characters, then
                        // signed coordinates to three decimals (0.5 becomes "+0.500"). Locale.US
                        // keeps the decimal point regardless of device language.
                        r.joints.forEach { j ->
                            Text(
                                "%-18s %+.3f %+.3f %+.3f".format(Locale.US, j.boneName, j.x, j.y, j.z),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            },
        )
    }
}

/*
 * Compose pieces for the model viewer: a compact outlined button and a host that embeds a
 * ModelGLView. The host keeps one view across recompositions and ties its resume and pause to the
 * lifecycle owner. Each update pushes the current scene, textures, slot textures, pick callback
 * and display flags into the view. A camera reset happens only when an integer tick changes.
 */

/**
 * Narrow horizontal padding and single-line ellipsized text let long labels fit tight rows without
 * wrapping.
 */
@Composable
private fun ActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/** Hosts the GL model view in Compose, pushing scene and display state onto it on each update. */
@Composable
private fun GlHost(
    scene: SceneBuffers?,
    textures: List<TxdTexture>,
    wireframe: Boolean,
    materialColors: Boolean,
    showSkeleton: Boolean,
    showTextures: Boolean,
    resetTick: Int,
    slotTextures: Map<Int, TxdTexture>,
    onMaterialPick: (Int) -> Unit,
    flipV: Boolean,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // remember keeps one view instance, so the AndroidView factory always hands back this same
    // view and its GL state survives recomposition.
    val glView = remember { ModelGLView(ctx) }
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and view, so a new owner swaps the observer over.
    DisposableEffect(owner, glView) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                Lifecycle.Event.ON_PAUSE -> glView.onPause()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose {
            owner.lifecycle.removeObserver(obs)
            // Calling onPause on dispose pauses the view when it leaves composition even though no
            // ON_PAUSE event arrives.
            glView.onPause()
        }
    }
    AndroidView(
        factory = { glView },
        modifier = modifier,
        update = { v ->
            v.setScene(scene); v.setTextures(textures); v.setSlotTextures(slotTextures)
            v.onMaterialPick = onMaterialPick; v.setFlipV(flipV)
            v.setDisplay(wireframe, materialColors, showSkeleton, showTextures)
            if (v.lastResetTick != resetTick) { v.lastResetTick = resetTick; v.resetCamera() }
        },
    )
}

/*
 * Renders a scrollable, localized label/value list that describes a loaded model and one chosen
 * geometry. InfoTab reads the model, picks the geometry at geometryIndex and resolves each label
 * through str for the given language. It then emits one InfoRow per fact. No state is kept, so
 * every value is recomputed from LoadedModel on each recomposition.
 */

// Info tab: file, model and geometry details of the loaded model, plus its distinct texture names.
@Composable
private fun InfoTab(lang: Lang, loaded: LoadedModel) {
    val m = loaded.model
    // geometryIndex must be a valid index into geometries; otherwise this list access throws.
    val g = m.geometries[loaded.geometryIndex]
    // Null and empty names are dropped and duplicates collapse in first-seen order, e.g. [body,
    // null, "", body, head] becomes [body, head].
    val textures = g.materials.mapNotNull { it.textureName }.filter { it.isNotEmpty() }.distinct()
    // These words are resolved once and reused by the boolean rows and as the fallback for a
    // missing DFF size.
    val yes = str(lang, StrKey.InfoYes)
    val no = str(lang, StrKey.InfoNo)
    // A plain scrolling column composes every row, so all of them stay in the semantics tree.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        InfoRow(str(lang, StrKey.FileName), loaded.displayName ?: "-")
        InfoRow(str(lang, StrKey.InfoType), "DFF")
        InfoRow(str(lang, StrKey.InfoRw), libraryVersionHex(m.rwVersion))
        // This count covers the whole model, while the rows below describe only the selected
        // geometry.
        InfoRow(str(lang, StrKey.InfoGeometries), "${m.geometries.size}")
        InfoRow("${str(lang, StrKey.InfoVertices)} / ${str(lang, StrKey.InfoTriangles)}", "${g.vertexCount} / ${g.triangleCount}")
        InfoRow(str(lang, StrKey.InfoUvLayers), "${g.uvLayerCount}")
        InfoRow(str(lang, StrKey.InfoMaterials), "${g.materials.size}")
        // The bounds come from the scene built for the viewport; a blocked model has none.
        InfoRow(str(lang, StrKey.InfoBoundsRadius), loaded.scene?.let { "%.3f".format(Locale.US, it.radius) } ?: "-")
        InfoRow(str(lang, StrKey.InfoNative), if ((g.flags and Rw.GEO_NATIVE) != 0) yes else no)
        InfoRow(str(lang, StrKey.InfoNormals), if (g.normals != null) yes else no)
        InfoRow(str(lang, StrKey.InfoAtomics), "${m.atomics.size}")
        // A null size is shown as the localized "no" text.
        InfoRow(str(lang, StrKey.FileSize), loaded.sizeBytes?.let { formatBytes(it) } ?: no)
        // An empty texture list joins to an empty string, so a dash is shown instead.
        InfoRow(str(lang, StrKey.InfoTextures), textures.joinToString(", ").ifEmpty { "-" })
    }
}

/** The decoded library version in hex, e.g. 0x36003 gives "0x36003". */
internal fun libraryVersionHex(v: Int): String = "0x%05X".format(v)

@Composable
internal fun InfoRow(label: String, value: String) {
    // The small label sits directly above its larger value.
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/*
 * Shows a loaded model's skin statistics and frame hierarchy as one scrolling list, and shows
 * diagnostic issues as cards coloured by severity. SkeletonTab flattens the frames through
 * FrameTree and draws each row indented by its depth. SectionHeader and StatLine supply the shared
 * heading and indented "label: value" styles. IssuesList shows a single message when there are no
 * issues, and otherwise one IssueCard per issue. tooLargeMessage builds the localized
 * file-size-limit text.
 */

@Composable
private fun SkeletonTab(lang: Lang, loaded: LoadedModel) {
    val frames = loaded.model.frames
    // The flattening is keyed on the frames list, so it reruns only when that list changes. Each
    // row carries an index into frames and a nesting depth.
    val rows = remember(frames) { FrameTree.flatten(frames) }
    val stats = loaded.skinStats
    // A plain scrolling column composes every row, so all of them stay in the semantics tree.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SectionHeader(str(lang, StrKey.SkinTitle))

        // When skinStats is null, one placeholder line replaces all the stat rows, but the
        // hierarchy section below is still drawn.
        if (stats == null) {
            Text(
                str(lang, StrKey.SkinNone),
                modifier = Modifier.padding(bottom = 8.dp),
            )
        } else {
            StatLine(str(lang, StrKey.InfoVertices), stats.vertexCount.toString())
            StatLine(str(lang, StrKey.InfoSkinBones), stats.numBones.toString())
            StatLine(str(lang, StrKey.SkinMaxInfl), stats.maxInfluences.toString())
            StatLine(str(lang, StrKey.SkinBadIndex), stats.badIndexVertices.toString())
            StatLine(str(lang, StrKey.SkinBadSum), stats.badSumVertices.toString())
            StatLine(str(lang, StrKey.SkinUnweighted), stats.unweightedVertices.toString())
            StatLine(str(lang, StrKey.SkinWeightRange), "%.3f – %.3f".format(Locale.US, stats.minWeightSum, stats.maxWeightSum))
            // The three bones with the most vertices, as "#index (count)". With no bone used,
            // the line shows the InfoNo text.
            val top = stats.verticesPerBone.withIndex().filter { it.value > 0 }
                .sortedByDescending { it.value }.take(3).map { "#${it.index} (${it.value})" }
            StatLine(
                str(lang, StrKey.SkinTopBones),
                if (top.isEmpty()) str(lang, StrKey.InfoNo) else top.joinToString(", "),
            )
        }

        // The count in the header is frames.size. The larger top padding separates this section
        // from the stats above it.
        SectionHeader("${str(lang, StrKey.FrameTreeTitle)} (${frames.size})", topPadding = 14.dp)
        rows.forEach { r ->
            val frame = frames[r.frameIndex]
            val boneId = frame.boneId
            // Frames without a name show the FrameUnnamed text; an empty name is shown by its
            // index in angle brackets, for example "<3>".
            val fullName = (frame.name ?: str(lang, StrKey.FrameUnnamed)).ifEmpty { "<${r.frameIndex}>" }
            // Example: a null bone id gives normal weight and the variant colour; any bone id
            // gives bold in the onSurface colour.
            val isBone = boneId != null
            // Each depth level adds two spaces, so depth 2 gets four leading spaces. Each row has
            // its own horizontal scroll state, so long indented names scroll instead of wrapping.
            Text(
                text = "  ".repeat(r.depth) + fullName,
                fontFamily = FontFamily.Monospace,
                fontWeight = if (isBone) FontWeight.Bold else FontWeight.Normal,
                color = if (isBone) MaterialTheme.colorScheme.onSurface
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
                when (issue.severity) { Severity.ERROR -> "[ERROR]"; Severity.WARNING -> "[WARN]"; Severity.INFO -> "[INFO]" },
                fontWeight = FontWeight.ExtraBold,
                color = when (issue.severity) {
                    Severity.ERROR -> MaterialTheme.colorScheme.error
                    Severity.WARNING -> WarnColor
                    Severity.INFO -> OkColor
                },
            )
            // The issue code is shown through its localized diagnostic label, and the issue's own
            // message follows in the variant colour.
            Text(
                str(lang, issue.code.strKey()),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                issue.detail + if (issue.offset >= 0) " (${str(lang, StrKey.AtOffset)} ${issue.offset})" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

fun tooLargeMessage(lang: Lang, maxMb: Int): String {
    // maxMb is passed as the single argument to the localized FileTooLarge format string.
    return fmt(lang, StrKey.FileTooLarge, maxMb)
}

/**
 * The caller owns the checked state. A click only reports the opposite value through onChange, so
 * the box stays the same until the caller stores the new value and passes it back in as checked.
 */
@Composable
private fun LabeledCheck(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit,
) {
    // The caller's modifier is applied first and clickable is added after it, so the whole row,
    // label included, is the tap target.
    Row(
        modifier = modifier.clickable { onChange(!checked) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the checkbox does not handle taps itself. A tap on it
        // reaches the row's clickable and calls onChange once, not twice.
        Checkbox(checked = checked, onCheckedChange = null)
        // The label stays on one line and is cut with an ellipsis when it is too long; the end
        // padding keeps 4 dp after it.
        Text(
            text = label,
            modifier = Modifier.padding(end = 4.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
