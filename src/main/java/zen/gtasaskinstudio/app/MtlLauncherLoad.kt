/*
 * Loads an MTL off the main thread, re-parses the current OBJ bytes with it and, on success,
 * publishes the new state and MTL name.
 */
package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zen.gtasaskinstudio.app.obj.ObjLoadOutcome

/** Загрузка MTL и применение к текущему OBJ. */
internal suspend fun mtlLauncherLoad(
    current: ScreenState.ObjLoaded,
    context: Context,
    uri: Uri,
    state: MutableState<ScreenState>,
    mtlName: MutableState<String?>,
) {
    // A null MTL leaves everything unchanged.
    val mtl = withContext(Dispatchers.Default) { mtlLoadBlock(context, uri) } ?: return
    val outcome = withContext(Dispatchers.Default) { objLoadBlock(current, mtl) }
    // Other outcomes keep the previous state and name.
    if (outcome is ObjLoadOutcome.Loaded) {
        state.value = ScreenState.ObjLoaded(outcome, current.objBytes, true)
        mtlName.value = mtl.first
    }
}
