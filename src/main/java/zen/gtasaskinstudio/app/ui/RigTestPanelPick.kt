/*
 * Loads a user-chosen IFP file and, on success, publishes it and its rig-check results into the
 * caller's Compose state. Loading and checking run on Dispatchers.Default. On failure only message
 * changes, so the previous file and playback stay as they were.
 */
package zen.gtasaskinstudio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.ifp.IfpFile
import zen.gtasaskinstudio.app.ifp.IfpRigCheck

internal suspend fun pickRigTestIfp(
    lang: Lang, context: Context, uri: Uri,
    ifp: MutableState<IfpFile?>, ifpName: MutableState<String>,
    matched: MutableIntState,
    lacking: MutableState<List<String>>,
    animIndex: MutableIntState,
    time: MutableState<Float>,
    playing: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // A failed load returns before any state is written.
    val loaded = withContext(Dispatchers.Default) { loadIfp(context, uri) }
    if (loaded !is IfpLoad.Ok) {
        // Any non-Ok result other than these two returns without touching message.
        when (loaded) {
            is IfpLoad.BadFormat -> {
                message.value = fmt(lang, StrKey.RigTestBadIfp, loaded.reason)
            }
            IfpLoad.Unreadable -> {
                message.value = str(lang, StrKey.RigTestReadFail)
            }
            else -> {
            }
        }
        return
    }
    // The check finishes before any state is set, so a file never appears without its report.
    val report = withContext(Dispatchers.Default) { IfpRigCheck.check(loaded.file) }
    ifp.value = loaded.file
    ifpName.value = loaded.name
    // Counts bones whose exact is above zero; exact values 2, 0, 1 give 2.
    matched.intValue = report.bones.count { it.exact > 0 }
    lacking.value = report.missing.map { it.name.trim() }
    // Start on the idle stance if present, else the first animation, or -1 when there are none.
    val stance = loaded.file.animations.indexOfFirst { it.name.equals("IDLE_stance", ignoreCase = true) }
    animIndex.intValue = if (stance >= 0) stance else if (loaded.file.animations.isEmpty()) -1 else 0
    // A new file starts paused at time zero, and clearing message removes any earlier error.
    time.value = 0.0f
    playing.value = false
    message.value = null
}
