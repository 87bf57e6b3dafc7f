/*
 * Models each state of the loader screen as one sealed case, so a when on it can cover every case,
 * from idle through loading to the loaded and failure outcomes.
 */
package zen.gtasaskinstudio.app

import zen.gtasaskinstudio.app.obj.ObjLoadOutcome
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.saf.SafFailureReason
import zen.gtasaskinstudio.app.saf.SafFileInfo
import zen.gtasaskinstudio.app.scene.LoadedModel

/** What the loader screen is showing. [Loaded] carries the loaded model. */
internal sealed class ScreenState {
    data object Idle : ScreenState()
    data class Loading(val info: SafFileInfo) : ScreenState()
    /** File dipilih tapi bukan .dff. */
    data class NotDff(val info: SafFileInfo) : ScreenState()
    data class Loaded(val value: LoadedModel) : ScreenState()
    /** Model non-DFF yang berhasil dimuat, beserta byte aslinya. */
    data class ObjLoaded(
        val value: ObjLoadOutcome.Loaded,
        val objBytes: ByteArray,
        val isObj: Boolean,
    ) : ScreenState()
    /**
     * Carries only a SafFailureReason with no file info, unlike Failed, whose file was read.
     */
    data class Error(val reason: SafFailureReason) : ScreenState()
    /** The file was read but could not be loaded (carries its issues). */
    data class Failed(val info: SafFileInfo, val issues: List<Issue>) : ScreenState()
}
