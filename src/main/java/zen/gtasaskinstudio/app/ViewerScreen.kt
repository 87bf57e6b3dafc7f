/*
 * The app's screen-state machine. ViewerScreen owns the language, the pickers (model, TXD, MTL),
 * the storage permission request and the automatic texture search, and shows one screen per
 * ScreenState: home, loading, the not-a-model and error screens, the parse failure, and the DFF or
 * OBJ/FBX viewer. AppTheme wraps ZenTheme with the dark flag that the theme toggle switches.
 */
package zen.gtasaskinstudio.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.rw.IssueCode
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.saf.AutoTextureResult
import zen.gtasaskinstudio.app.saf.SUPPORTED_MIME_TYPES
import zen.gtasaskinstudio.app.saf.SafFailureReason
import zen.gtasaskinstudio.app.saf.SafFileInfo
import zen.gtasaskinstudio.app.saf.SafReadResult
import zen.gtasaskinstudio.app.saf.readSafFileInfo
import zen.gtasaskinstudio.app.ui.BetaDialog
import zen.gtasaskinstudio.app.ui.HomeScreen
import zen.gtasaskinstudio.app.ui.IssuesList
import zen.gtasaskinstudio.app.ui.LoadingScreen
import zen.gtasaskinstudio.app.ui.ModelViewerScreen
import zen.gtasaskinstudio.app.ui.ObjViewerScreen
import zen.gtasaskinstudio.app.ui.SadHeader
import zen.gtasaskinstudio.app.ui.TopControls
import zen.gtasaskinstudio.app.ui.ZenPrefs
import zen.gtasaskinstudio.app.ui.ZenSettings
import zen.gtasaskinstudio.app.ui.ZenTheme
import zen.gtasaskinstudio.app.ui.tooLargeMessage
import zen.gtasaskinstudio.app.util.formatBytes

/** Dark or light, shared by [AppTheme] and the theme toggle; seeded from ZenPrefs on each start. */
internal val darkTheme = mutableStateOf(false)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val system = isSystemInDarkTheme()
    // Runs once per composition, because remember has no key, so a later theme toggle is not
    // overwritten on recomposition; the saved choice wins, and the system setting at that moment
    // is used only when nothing was saved.
    remember { darkTheme.value = ZenPrefs.loadDark(context) ?: system }
    ZenTheme(darkTheme.value, content)
}

@Composable
fun ViewerScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The saved language name is matched against the Lang entry names; a missing or unknown name
    // falls back to Lang.ID.
    var lang by remember { mutableStateOf(ZenPrefs.loadLang(context)?.let { l -> Lang.entries.find { it.name == l } } ?: Lang.ID) }
    var showBeta by remember {
        // The remember block also loads the warnings setting into ZenSettings, once, before the
        // beta flag is read; the beta dialog starts shown unless hiding it was saved.
        ZenSettings.showWarnings = ZenPrefs.loadShowWarnings(context)
        mutableStateOf(!ZenPrefs.loadHideBeta(context))
    }
    // Screen state, the auto search result, the model URI, the MTL name and the TXD load live
    // across recompositions, and the pickers' callbacks write them.
    val state = remember { mutableStateOf<ScreenState>(ScreenState.Idle) }
    val autoResult = remember { mutableStateOf<AutoTextureResult?>(null) }
    val modelUri = remember { mutableStateOf<Uri?>(null) }
    val mtlName = remember { mutableStateOf<String?>(null) }
    var txd by remember { mutableStateOf<TxdLoad?>(null) }
    // Shows "?" when the package lookup throws or gives no version name.
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }

    // A null URI means the picker was cancelled, so nothing changes.
    val openModel = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        when (val r = readSafFileInfo(context, uri)) {
            is SafReadResult.Failure -> state.value = ScreenState.Error(r.reason)
            is SafReadResult.Success -> {
                // The extension check ignores case: "Skin.DFF" becomes "skin.dff" and counts as
                // DFF; a file with no name matches no extension and goes to the not-a-model
                // screen.
                val name = r.info.displayName.orEmpty().lowercase()
                val isDff = name.endsWith(".dff")
                val isFbx = name.endsWith(".fbx")
                if (!isDff && !isFbx && !name.endsWith(".obj")) {
                    state.value = ScreenState.NotDff(r.info)
                    return@rememberLauncherForActivityResult
                }
                // The previous model's TXD, MTL name and auto result are cleared before Loading
                // shows, so the new model never shows textures or a banner meant for the old one.
                modelUri.value = uri
                txd = null
                mtlName.value = null
                autoResult.value = null
                state.value = ScreenState.Loading(r.info)
                // The load runs in openDocumentFlow on the composition's coroutine scope and gets
                // the DFF or FBX flag from the lowercase name.
                scope.launch { openDocumentFlow(r.info, isDff, context, isFbx, state, autoResult) }
            }
        }
    }
    // Each picker is filtered by the same SUPPORTED_MIME_TYPES; the extension check above is what
    // sorts the models.
    val pickModel = { openModel.launch(SUPPORTED_MIME_TYPES) }
    // The TXD is read and parsed on the IO dispatcher, and the result replaces any earlier TXD as
    // a whole.
    val openTxd = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { txd = withContext(Dispatchers.IO) { txdLoadBlock(context, uri) } }
    }
    // An MTL is applied only while an OBJ or FBX model is loaded; the state is read when the
    // picker returns, not when it was opened.
    val openMtl = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val current = state.value as? ScreenState.ObjLoaded
        if (uri != null && current != null) scope.launch { mtlLauncherLoad(current, context, uri, state, mtlName) }
    }
    // Reruns the texture search for the current model and does nothing before any model was
    // picked.
    val searchAgain = { modelUri.value?.let { scope.launch { storagePermissionSearch(it, state, context, autoResult) } } }
    // Both permission results rerun the search whether or not access was granted, so the banner
    // shows the access as it stands now.
    val allFilesAccess = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { searchAgain() }
    val readPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { searchAgain() }
    // On Android 11 (API 30) and later, all-files access is granted in this app's system settings
    // page; older versions ask for the READ_EXTERNAL_STORAGE runtime permission.
    val grant = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            allFilesAccess.launch(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + context.packageName)),
            )
        } else {
            readPermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    // Switches between ID and EN only and saves the entry name that the lookup at start matches.
    val onLang = {
        lang = if (lang == Lang.ID) Lang.EN else Lang.ID
        ZenPrefs.saveLang(context, lang.name)
    }
    // darkTheme is the shared state that AppTheme reads, so flipping it recolours the whole app as
    // well as saving the choice.
    val onTheme = {
        darkTheme.value = !darkTheme.value
        ZenPrefs.saveDark(context, darkTheme.value)
    }
    val dark = darkTheme.value

    // Exactly one screen is shown for the current state; every branch gets the same language and
    // theme callbacks.
    when (val s = state.value) {
        ScreenState.Idle -> HomeScreen(lang, dark, versionName, onPick = pickModel, onLang = onLang, onTheme = onTheme)
        is ScreenState.Loading -> LoadingScreen(lang, s.info.displayName)
        is ScreenState.NotDff -> SadScreen(lang, null, onLang, onTheme, StrKey.OpenFile, pickModel) {
            Text(str(lang, StrKey.OnlyDffNow), style = MaterialTheme.typography.titleMedium)
            FileLines(lang, s.info)
        }
        is ScreenState.Error -> SadScreen(lang, StrKey.ErrorTitle, onLang, onTheme, StrKey.ErrorRetry, pickModel) {
            // The three failure reasons each map to their own message, and the when lists every
            // case.
            val reason = when (s.reason) {
                SafFailureReason.CANNOT_OPEN -> StrKey.ErrorCannotOpen
                SafFailureReason.CANNOT_READ -> StrKey.ErrorCannotRead
                SafFailureReason.UNKNOWN -> StrKey.ErrorUnknown
            }
            Text(str(lang, reason))
        }
        is ScreenState.Failed -> SadScreen(lang, StrKey.ParseFailedTitle, onLang, onTheme, StrKey.OpenFile, pickModel) {
            Text(s.info.displayName.orEmpty(), style = MaterialTheme.typography.bodySmall)
            // The cap is shown in whole MiB by integer division, so a cap of 50.5 MiB would read
            // as 50.
            if (s.issues.any { it.code == IssueCode.FILE_TOO_LARGE }) {
                Text(tooLargeMessage(lang, Limits.MAX_FILE_BYTES / (1024 * 1024)))
            }
            // weight(1f) gives the issues list the height left in the column, so the picker button
            // below it stays on screen.
            IssuesList(lang, s.issues, Modifier.weight(1f))
        }
        is ScreenState.Loaded, is ScreenState.ObjLoaded -> Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = pickModel) { Text(str(lang, StrKey.ViewerOpen)) }
                Spacer(Modifier.weight(1f))
                TopControls(lang, dark, onLang, onTheme)
            }
            // The banner shows only after a search gave a result; a new model clears it.
            autoResult.value?.let { r ->
                AutoBanner(lang, r, grant, MainScreenAutoTextureAction(scope, modelUri, s, context, autoResult))
            }
            val t = txd
            // The TXD textures come first and the auto-found ones follow; with neither, the list
            // is empty.
            val textures = t?.textures.orEmpty() + autoResult.value?.textures.orEmpty()
            // The status is null without a TXD; with one it shows the name, the loaded and skipped
            // counts, and a second line of texture names when any loaded.
            val status = t?.let {
                "${str(lang, StrKey.TxdLoaded)} ${it.name ?: "?"} · ${it.textures.size} ${str(lang, StrKey.TxdTextures)}" +
                    " · ${it.skipped} ${str(lang, StrKey.TxdSkipped)}" +
                    if (it.textures.isEmpty()) "" else "\n" + it.textures.joinToString(", ", transform = TextureNameLabel)
            }
            val onPickTxd = { openTxd.launch(SUPPORTED_MIME_TYPES) }
            val body = Modifier.fillMaxWidth().weight(1f)
            // A DFF goes to the model viewer; an OBJ or FBX goes to the OBJ viewer, which shows
            // the MTL picker only for OBJ because isObj is false for FBX.
            if (s is ScreenState.Loaded) {
                ModelViewerScreen(lang, s.value, textures, t?.name, onPickTxd, body, statusLine = status, exportName = s.value.displayName)
            } else if (s is ScreenState.ObjLoaded) {
                val v = s.value
                ObjViewerScreen(
                    lang, v.scene, v.issues, v.vertexCount, v.triangleCount, mtlName.value, showMtl = s.isObj,
                    onPickMtl = { openMtl.launch(SUPPORTED_MIME_TYPES) }, textures = textures, txdLabel = t?.name,
                    onPickTxd = onPickTxd, modifier = body, statusLine = status, exportName = v.displayName,
                )
            }
        }
    }

    // The dialog sits over whichever screen is shown; closing it hides it for this run, and the
    // checkbox also saves that it stays hidden.
    if (showBeta) {
        BetaDialog(lang) { dontShow ->
            showBeta = false
            if (dontShow) ZenPrefs.saveHideBeta(context, true)
        }
    }
}

/** The sad header, a title, the screen's own lines and one button that opens the picker again. */
@Composable
private fun SadScreen(
    lang: Lang,
    title: StrKey?,
    onLang: () -> Unit,
    onTheme: () -> Unit,
    button: StrKey,
    onButton: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The theme flag is read straight from the shared state, so this screen needs no dark
            // parameter.
            TopControls(lang, darkTheme.value, onLang, onTheme)
        }
        SadHeader()
        // Only the not-a-model screen passes no title, and its first line takes the title's place.
        if (title != null) Text(str(lang, title), style = MaterialTheme.typography.titleLarge)
        content()
        Button(onClick = onButton) { Text(str(lang, button)) }
    }
}

/** Name, size and URI of a picked file. */
@Composable
private fun FileLines(lang: Lang, info: SafFileInfo) {
    Text(str(lang, StrKey.FileSelected), style = MaterialTheme.typography.labelLarge)
    Text("${str(lang, StrKey.FileName)}: ${info.displayName ?: "?"}")
    // The size shows as "?" when the provider reported none.
    Text("${str(lang, StrKey.FileSize)}: ${info.sizeBytes?.let { formatBytes(it) } ?: "?"}")
    Text("${str(lang, StrKey.FileUri)}: ${info.uri}", style = MaterialTheme.typography.bodySmall)
}

/** The automatic texture search's result, with Grant when access is missing and Recheck. */
@Composable
private fun AutoBanner(lang: Lang, r: AutoTextureResult, onGrant: () -> Unit, onRecheck: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Access takes priority: a missing permission is reported before a missing path, then an
        // empty result, and only then the folder and count.
        val text = when {
            r.needsPermission -> str(lang, StrKey.AutoPngNeedPermission)
            r.noPath -> str(lang, StrKey.AutoPngNoPath)
            r.textures.isEmpty() -> str(lang, StrKey.AutoPngNone)
            else -> "${str(lang, StrKey.AutoPngLoaded)} ${r.folder} · ${r.textures.size} ${str(lang, StrKey.TxdTextures)}"
        }
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // Grant appears only when access is missing, while Recheck is always offered.
        if (r.needsPermission) TextButton(onClick = onGrant) { Text(str(lang, StrKey.AutoPngGrant)) }
        TextButton(onClick = onRecheck) { Text(str(lang, StrKey.AutoPngRecheck)) }
    }
}
