/*
 * Renders a 3D model in GlHost with view toggles, per-material replacement textures, auto-rigging,
 * a rig test preview and export, all as one composable with local state. Data flows from scene,
 * through the rig result and pose preview into displayScene, and from there into GlHost. Export
 * runs as startExportFlow (permission check), then runExport, then runExportJob, and ends in a
 * result dialog whose Save-as button hands the pending bytes to the CreateDocument launcher and
 * writeExport. Most state is keyed on scene, so loading another model clears its rig, slot
 * textures and export state.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.sqrt
import zen.gtasaskinstudio.app.export.ZenFolder
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.rig.AutoRig
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.SceneBuffers
import zen.gtasaskinstudio.app.scene.withSkeleton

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
    var skeleton by rememberSaveable { mutableStateOf(false) }
    var texOn by rememberSaveable { mutableStateOf(false) }
    // Keyed on scene and flipDefault: a new model or a new default resets the flag to flipDefault,
    // discarding the user's choice.
    var flipUv by rememberSaveable(scene, flipDefault) { mutableStateOf(flipDefault) }
    // Counter passed to GlHost as a reset signal; only its change matters, not its value.
    var resetTick by remember { mutableIntStateOf(0) }
    var showRig by remember { mutableStateOf(false) }
    var showOptions by remember { mutableStateOf(false) }
    // Rig state is keyed on scene, so opening another model drops the rig, leaves test mode and
    // clears the mirror choice.
    var rigResult by remember(scene) { mutableStateOf<AutoRigResult?>(null) }
    var rigTest by remember(scene) { mutableStateOf(false) }
    var rigMirror by remember(scene) { mutableStateOf(false) }
    // Pose preview from the rig test, drawn into the overlay.
    var poseView by remember(scene) { mutableStateOf<PoseView?>(null) }
    // The overlay follows the live rig and its pose preview.
    val buffers = scene
    // Chooses what GlHost draws. The scene is passed through unchanged when there is no scene, no
    // rig yet, or the model already carries its own skeleton. Otherwise the auto-rig skeleton is
    // overlaid.
    val displayScene = remember(scene, rigResult, poseView) {
        val r = rigResult
        if (buffers == null || r == null || buffers.skeletonLines.isNotEmpty()) buffers
        else {
            // Rest-pose skeleton lines and points of the current rig result.
            val rigGeo = AutoRig.geometry(r)
            val pv = poseView
            // With no pose preview, only the rest skeleton is overlaid.
            if (pv == null) {
                buffers.withSkeleton(rigGeo.lines, rigGeo.points)
            } else if (pv.shift[0] == 0f && pv.shift[1] == 0f && pv.shift[2] == 0f) {
                // A zero shift means the pose is drawn in place. Only the posed skeleton is shown,
                // with the posed vertices if supplied, otherwise the original ones.
                buffers.withSkeleton(pv.geometry.lines, pv.geometry.points, vertices = pv.vertices ?: buffers.vertices)
            } else {
                // A non-zero shift draws the rest and posed skeletons side by side. The center
                // moves halfway toward the shifted copy. For example, center (0,1,0) with shift
                // (2,0,0) gives (1,1,0).
                val newCenter = FloatArray(3) { a ->
                    buffers.center[a] + pv.shift[a] * 0.5f
                }
                // Length of the shift vector. Half of it is added to the radius, so in the example
                // above a radius of 1 becomes 1 + 2 × 0.5 = 2.
                val displacement = sqrt((pv.shift[0] * pv.shift[0] + pv.shift[1] * pv.shift[1] + pv.shift[2] * pv.shift[2]).toDouble()).toFloat()
                buffers.withSkeleton(
                    rigGeo.lines + pv.geometry.lines,
                    rigGeo.points + pv.geometry.points,
                    newCenter,
                    buffers.radius + displacement * 0.5f,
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
        val sc = buffers ?: return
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
            confirmButton = { TextButton(onClick = { exportResult = null }) { Text(str(lang, StrKey.Close)) } },
            dismissButton = {
                if (pendingExport.value != null) {
                    // Closes the status dialog, then opens the system create-document picker. The
                    // actual copy happens in the createFile callback.
                    TextButton(onClick = {
                        exportResult = null
                        createFile.launch(baseName)
                    }) { Text(str(lang, StrKey.SaveAs)) }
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
            // loadSlotTexture gets a setter rather than the map, so it publishes its result by
            // replacing slotTextures.
            scope.launch { loadSlotTexture(context, slot, uri) { slotTextures = it } }
        }
    }

    // Slot-picker dialog: opened by tapping a material.
    pickedSlot?.let { slot ->
        if (buffers != null) {
            // Falls back to a label such as "#3" when there are fewer material names than the slot
            // index.
            val mname = buffers.materialNames.getOrNull(slot) ?: "#$slot"
            val assigned = slotTextures[slot]
            AlertDialog(
                onDismissRequest = { pickedSlot = null },
                confirmButton = {
                    TextButton(onClick = { pickTexture.launch(arrayOf("*/*")) }) {
                        Text(str(lang, StrKey.SlotPick))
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
                        TextButton(onClick = { pickedSlot = null }) { Text(str(lang, StrKey.Cancel)) }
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
    val unrigged = buffers != null && buffers.skeletonLines.isEmpty()
    // A rig counts only for unrigged models, and it gates the export-only option below.
    val hasRig = unrigged && rigNow != null

    if (showOptions && buffers != null) {
        AlertDialog(
            onDismissRequest = { showOptions = false },
            confirmButton = { TextButton(onClick = { showOptions = false }) { Text(str(lang, StrKey.Close)) } },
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
                    LabeledCheck(str(lang, StrKey.OptShowWarnings), ZenSettings.showWarnings, Modifier.fillMaxWidth()) {
                        ZenSettings.setShowWarnings(context, it)
                    }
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
            // hidden as well.
            if (scene == null) {
                Text(
                    str(lang, StrKey.CannotRender),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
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
        if (buffers != null) {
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
                            buffers,
                            rigMirror,
                            { mirror ->
                                rigMirror = mirror
                                // Changing the mirror reruns auto-rig with the new flag. The
                                // replaced rigResult recomputes displayScene.
                                scope.launch { rigResult = AutoRig.run(buffers, mirror) }
                            },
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
                            if (buffers.skeletonLines.isEmpty()) {
                                if (rigNow == null) {
                                    // AutoRig.run is called inside a coroutine. Once it returns,
                                    // the skeleton overlay is turned on and the rig summary opens.
                                    ActionButton(str(lang, StrKey.AutoRig), {
                                        scope.launch {
                                            rigResult = AutoRig.run(buffers, rigMirror)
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
            confirmButton = { TextButton(onClick = { showRig = false }) { Text(str(lang, StrKey.Close)) } },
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
