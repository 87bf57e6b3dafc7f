/*
 * The loaders behind the viewer's pickers: a model file (DFF, or OBJ/FBX) becomes the next screen
 * state, a TXD becomes its textures, an MTL becomes its name and bytes, and the automatic texture
 * search fills the auto result for the loaded state. Reads go through SAF with the parser's size cap.
 */
package zen.gtasaskinstudio.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zen.gtasaskinstudio.app.fbx.FbxLoader
import zen.gtasaskinstudio.app.obj.ObjLoadOutcome
import zen.gtasaskinstudio.app.obj.ObjLoader
import zen.gtasaskinstudio.app.rw.Issue
import zen.gtasaskinstudio.app.rw.IssueCode
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.rw.Severity
import zen.gtasaskinstudio.app.rw.TxdDecoder
import zen.gtasaskinstudio.app.rw.TxdParseResult
import zen.gtasaskinstudio.app.rw.TxdParser
import zen.gtasaskinstudio.app.saf.AutoTextureResult
import zen.gtasaskinstudio.app.saf.AutoTextures
import zen.gtasaskinstudio.app.saf.SafBytesResult
import zen.gtasaskinstudio.app.saf.SafFailureReason
import zen.gtasaskinstudio.app.saf.SafFileInfo
import zen.gtasaskinstudio.app.saf.SafReadResult
import zen.gtasaskinstudio.app.saf.readSafBytes
import zen.gtasaskinstudio.app.saf.readSafFileInfo
import zen.gtasaskinstudio.app.scene.LoadOutcome
import zen.gtasaskinstudio.app.scene.ModelLoader

/**
 * Reads the picked file up to the parser's cap and hands its bytes to [load]; a file over the cap
 * fails with FILE_TOO_LARGE, a read failure or an unexpected exception becomes an Error state.
 */
private inline fun withModelBytes(context: Context, info: SafFileInfo, load: (ByteArray) -> ScreenState): ScreenState = try {
    when (val r = readSafBytes(context, info.uri, info.sizeBytes, Limits.MAX_FILE_BYTES)) {
        is SafBytesResult.Success -> load(r.bytes)
        SafBytesResult.TooLarge -> ScreenState.Failed(
            info, listOf(Issue(Severity.ERROR, IssueCode.FILE_TOO_LARGE, -1, (info.sizeBytes ?: -1L).toString())),
        )
        is SafBytesResult.Failure -> ScreenState.Error(SafFailureReason.CANNOT_READ)
    }
} catch (e: Exception) {
    ScreenState.Error(SafFailureReason.UNKNOWN)
}

/** DFF: bytes → [ModelLoader] → Loaded or Failed. */
internal fun loadFile(context: Context, info: SafFileInfo): ScreenState = withModelBytes(context, info) { bytes ->
    when (val o = ModelLoader.load(info.displayName, info.sizeBytes, bytes)) {
        is LoadOutcome.Loaded -> ScreenState.Loaded(o.value)
        is LoadOutcome.Failed -> ScreenState.Failed(info, o.issues)
    }
}

/** OBJ (with the MTL found beside it) or binary FBX: bytes → loader → ObjLoaded or Failed. */
internal fun loadObjFile(context: Context, info: SafFileInfo, isFbx: Boolean): ScreenState = withModelBytes(context, info) { bytes ->
    val name = info.displayName
    val outcome = if (isFbx) FbxLoader.load(name, info.sizeBytes, bytes)
    else ObjLoader.load(name, info.sizeBytes, bytes, AutoTextures.findMtl(context, info.uri, name ?: "", bytes))
    when (outcome) {
        is ObjLoadOutcome.Loaded -> ScreenState.ObjLoaded(outcome, bytes, isObj = !isFbx)
        is ObjLoadOutcome.Failed -> ScreenState.Failed(info, outcome.issues)
    }
}

/** Texture names of the loaded state's materials; none for a state without a model. */
private fun wantedTextures(state: ScreenState): List<String> = when (state) {
    is ScreenState.Loaded -> state.value.scene?.materialNames.orEmpty()
    is ScreenState.ObjLoaded -> state.value.scene.materialNames
    else -> emptyList()
}.filterNotNull().filter { it.isNotEmpty() }.distinct()

/** Searches the model's folder for images named like its materials; clears the result without a model. */
internal suspend fun autoSearch(
    context: Context,
    autoResult: MutableState<AutoTextureResult?>,
    uri: Uri,
    state: ScreenState,
) {
    val wanted = wantedTextures(state)
    autoResult.value = if (wanted.isEmpty()) null
    else withContext(Dispatchers.IO) { AutoTextures.find(context, uri, wanted) }
}

/** The Recheck button's search: the same as [autoSearch]. */
internal suspend fun runAutoTexture(
    uri: Uri,
    current: ScreenState,
    context: Context,
    autoResult: MutableState<AutoTextureResult?>,
) = autoSearch(context, autoResult, uri, current)

/** The picked MTL's name and bytes, or null when it can't be read. */
internal fun loadMtlBytes(context: Context, uri: Uri): Pair<String, ByteArray>? {
    val info = (readSafFileInfo(context, uri) as? SafReadResult.Success)?.info ?: return null
    val bytes = (readSafBytes(context, uri, info.sizeBytes, Limits.MAX_FILE_BYTES) as? SafBytesResult.Success)?.bytes
        ?: return null
    return (info.displayName ?: "material.mtl") to bytes
}

private val TXD_DROPPED = setOf(
    IssueCode.TXD_UNSUPPORTED_PLATFORM, IssueCode.TXD_UNSUPPORTED_FORMAT,
    IssueCode.TXD_DATA_SIZE_MISMATCH, IssueCode.TXD_TEXTURE_INVALID,
)

/** A TXD's decodable textures; skipped counts those the parse dropped or the decoder rejects. */
internal fun loadTxd(context: Context, uri: Uri): TxdLoad {
    val info = (readSafFileInfo(context, uri) as? SafReadResult.Success)?.info
        ?: return TxdLoad(null, emptyList(), 0)
    val bytes = (readSafBytes(context, uri, info.sizeBytes, Limits.MAX_FILE_BYTES) as? SafBytesResult.Success)?.bytes
        ?: return TxdLoad(info.displayName, emptyList(), 0)
    return when (val r = TxdParser.parse(bytes)) {
        is TxdParseResult.Failure -> TxdLoad(info.displayName, emptyList(), 0)
        is TxdParseResult.Success -> {
            val ok = r.textures.filter { runCatching { TxdDecoder.toArgb(it) }.isSuccess }
            val dropped = r.issues.count { it.code in TXD_DROPPED }
            TxdLoad(info.displayName, ok, dropped + r.textures.size - ok.size)
        }
    }
}
