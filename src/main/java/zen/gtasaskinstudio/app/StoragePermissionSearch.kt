/*
 * Repeats the automatic texture search for the given model URI after a storage permission request.
 */
package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import zen.gtasaskinstudio.app.saf.AutoTextureResult

/** Повторный авто-поиск текстур после запроса разрешения на хранилище. */
internal suspend fun storagePermissionSearch(
    uri: Uri,
    state: MutableState<ScreenState>,
    context: Context,
    autoResult: MutableState<AutoTextureResult?>,
) {
    // Uses whatever screen state is current at call time.
    autoSearch(context, autoResult, uri, state.value)
}
