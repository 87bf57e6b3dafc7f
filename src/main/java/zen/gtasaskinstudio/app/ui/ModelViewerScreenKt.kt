/*
 * Pairs of private get/set functions read and write the Compose state holders behind a model tab's
 * toggles and data: wire, colors, skeleton, texOn, flipUv, showRig, showOptions, rigTest,
 * rigMirror, pose view, picked slot, slot textures, rig result and the export flags, dialog and
 * pending bytes. Each getter returns the holder's current value and each setter stores a new one,
 * so any composable that read the value is redrawn after a write. The functions keep no state of
 * their own and need no call order. A row composable pairs a checkbox with a label.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rw.TxdTexture

// Getter and setter helpers for the model tab's state delegates, and
// the LabeledCheck composable, a checkbox with a clickable text label.
private fun modelTabGetWire(wireDelegate: MutableState<Boolean>): Boolean =
    wireDelegate.getValue()

/**
 * Stores the value as given, with no check; the other Boolean setters below work the same way.
 */
private fun modelTabSetWire(wireDelegate: MutableState<Boolean>, value: Boolean) {
    wireDelegate.setValue(value)
}

private fun modelTabGetColors(colorsDelegate: MutableState<Boolean>): Boolean =
    colorsDelegate.getValue()

private fun modelTabSetColors(colorsDelegate: MutableState<Boolean>, value: Boolean) {
    colorsDelegate.setValue(value)
}

private fun modelTabGetSkeleton(skeletonDelegate: MutableState<Boolean>): Boolean =
    skeletonDelegate.getValue()

private fun modelTabSetSkeleton(skeletonDelegate: MutableState<Boolean>, value: Boolean) {
    skeletonDelegate.setValue(value)
}

private fun modelTabGetTexOn(texOnDelegate: MutableState<Boolean>): Boolean =
    texOnDelegate.getValue()

private fun modelTabSetTexOn(texOnDelegate: MutableState<Boolean>, value: Boolean) {
    texOnDelegate.setValue(value)
}

private fun modelTabGetFlipUv(flipUvDelegate: MutableState<Boolean>): Boolean =
    flipUvDelegate.getValue()

private fun modelTabSetFlipUv(flipUvDelegate: MutableState<Boolean>, value: Boolean) {
    flipUvDelegate.setValue(value)
}

/**
 * Reads through getIntValue, so the Int is not boxed.
 */
private fun modelTabGetResetTick(resetTickDelegate: MutableIntState): Int =
    resetTickDelegate.getIntValue()

/**
 * Stores any Int unchanged. A caller passing the current value plus one wraps from Int.MAX_VALUE
 * to Int.MIN_VALUE, since Kotlin Int addition overflows silently.
 */
private fun modelTabSetResetTick(resetTickDelegate: MutableIntState, value: Int) {
    resetTickDelegate.setIntValue(value)
}

private fun modelTabGetShowRig(showRigDelegate: MutableState<Boolean>): Boolean =
    showRigDelegate.getValue()

private fun modelTabSetShowRig(showRigDelegate: MutableState<Boolean>, value: Boolean) {
    showRigDelegate.setValue(value)
}

private fun modelTabGetShowOptions(showOptionsDelegate: MutableState<Boolean>): Boolean =
    showOptionsDelegate.getValue()

private fun modelTabSetShowOptions(showOptionsDelegate: MutableState<Boolean>, value: Boolean) {
    showOptionsDelegate.setValue(value)
}

/**
 * Returns null when no rig result is stored.
 */
private fun modelTabGetRigResult(rigResultDelegate: MutableState<AutoRigResult?>): AutoRigResult? =
    rigResultDelegate.getValue()

/**
 * Passing null clears the stored rig result.
 */
private fun modelTabSetRigResult(
    rigResultDelegate: MutableState<AutoRigResult?>,
    value: AutoRigResult?,
) {
    rigResultDelegate.setValue(value)
}

private fun modelTabGetRigTest(rigTestDelegate: MutableState<Boolean>): Boolean =
    rigTestDelegate.getValue()

private fun modelTabSetRigTest(rigTestDelegate: MutableState<Boolean>, value: Boolean) {
    rigTestDelegate.setValue(value)
}

private fun modelTabGetRigMirror(rigMirrorDelegate: MutableState<Boolean>): Boolean =
    rigMirrorDelegate.getValue()

private fun modelTabSetRigMirror(rigMirrorDelegate: MutableState<Boolean>, value: Boolean) {
    rigMirrorDelegate.setValue(value)
}

/**
 * Unlike the rig result, the pose view is never null, so a PoseView value must always be passed.
 */
private fun modelTabGetPoseView(poseViewDelegate: MutableState<PoseView>): PoseView =
    poseViewDelegate.getValue()

private fun modelTabSetPoseView(poseViewDelegate: MutableState<PoseView>, value: PoseView) {
    poseViewDelegate.setValue(value)
}

/**
 * Returns null when no slot is picked.
 */
private fun modelTabGetPickedSlot(pickedSlotDelegate: MutableState<Int?>): Int? =
    pickedSlotDelegate.getValue()

private fun modelTabSetPickedSlot(pickedSlotDelegate: MutableState<Int?>, value: Int?) {
    pickedSlotDelegate.setValue(value)
}

/**
 * The map is read-only, so callers cannot change one entry through it.
 */
private fun modelTabGetSlotTextures(
    slotTexturesDelegate: MutableState<Map<Int, TxdTexture?>>,
): Map<Int, TxdTexture?> =
    slotTexturesDelegate.getValue()

/**
 * Replaces the whole map. To change one slot, a caller builds a new map and passes it here, for
 * example the current map plus the pair 3 to a texture. Values may be null, so a slot key can be
 * present with no texture.
 */
private fun modelTabSetSlotTextures(
    slotTexturesDelegate: MutableState<Map<Int, TxdTexture?>>,
    value: Map<Int, TxdTexture?>,
) {
    slotTexturesDelegate.setValue(value)
}

private fun modelTabGetExportNoSwing(exportNoSwingDelegate: MutableState<Boolean>): Boolean =
    exportNoSwingDelegate.getValue()

private fun modelTabSetExportNoSwing(exportNoSwingDelegate: MutableState<Boolean>, value: Boolean) {
    exportNoSwingDelegate.setValue(value)
}

private fun modelTabGetExportBusy(exportBusyDelegate: MutableState<Boolean>): Boolean =
    exportBusyDelegate.getValue()

private fun modelTabSetExportBusy(exportBusyDelegate: MutableState<Boolean>, value: Boolean) {
    exportBusyDelegate.setValue(value)
}

/**
 * Returns null when no export dialog pair is stored; the two strings are not interpreted here.
 */
private fun modelTabGetExportDialog(
    exportDialogDelegate: MutableState<Pair<String, String>?>,
): Pair<String, String>? =
    exportDialogDelegate.getValue()

private fun modelTabSetExportDialog(
    exportDialogDelegate: MutableState<Pair<String, String>?>,
    value: Pair<String, String>?,
) {
    exportDialogDelegate.setValue(value)
}

/**
 * Returns null when no bytes are pending.
 */
private fun modelTabGetPendingBytes(pendingBytesDelegate: MutableState<ByteArray?>): ByteArray? =
    pendingBytesDelegate.getValue()

private fun modelTabSetPendingBytes(pendingBytesDelegate: MutableState<ByteArray?>, value: ByteArray?) {
    pendingBytesDelegate.setValue(value)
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
