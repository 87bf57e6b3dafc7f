/*
 * Loads a picked model file on a background dispatcher, publishes the resulting screen state, then
 * runs the automatic texture search for it.
 */
package zen.gtasaskinstudio.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zen.gtasaskinstudio.app.saf.AutoTextureResult
import zen.gtasaskinstudio.app.saf.SafFileInfo

/** Загружает файл модели, обновляет состояние экрана, запускает авто-поиск. */
internal suspend fun openDocumentFlow(
    info: SafFileInfo,
    isDff: Boolean,
    context: Context,
    isFbx: Boolean,
    state: MutableState<ScreenState>,
    autoResult: MutableState<AutoTextureResult?>,
) {
    val next = withContext(Dispatchers.Default) {
        nextScreenStateLoad(isDff, context, info, isFbx)
    }
    state.value = next
    // The search gets the freshly loaded state directly, after it has been published.
    autoSearch(context, autoResult, info.uri, next)
}
