/*
 * Wraps automatic texture lookup as a no-argument callback that launches it in the given coroutine
 * scope.
 */
package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import zen.gtasaskinstudio.app.saf.AutoTextureResult

/** Авто-подбор TXD/текстур для открытой модели. */
internal class MainScreenAutoTextureAction(
    private val scope: CoroutineScope,
    private val modelUriState: MutableState<Uri?>,
    private val current: ScreenState,
    private val context: Context,
    private val autoResultState: MutableState<AutoTextureResult?>,
) : () -> Unit {
    override fun invoke() {
        // No open model means no lookup.
        val uri = modelUriState.value ?: return
        // The URI is read on each call, but the screen state is fixed at construction.
        scope.launch { runAutoTexture(uri, current, context, autoResultState) }
    }
}
