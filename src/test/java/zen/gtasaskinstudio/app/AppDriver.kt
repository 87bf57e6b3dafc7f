/*
 * Test-side host parts: DocsProvider stands in for the system's document providers (it serves files
 * as content:// documents with their names and sizes), and AppDriver starts MainActivity in
 * Robolectric, reads and clicks the Compose semantics tree, and answers the app's pickers.
 */
package zen.gtasaskinstudio.app

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

/** Serves registered files; a document's id is its last path segment (or `primary:<path>`). */
class DocsProvider : ContentProvider() {
    override fun onCreate() = true
    private fun file(uri: Uri) = files[uri.toString()] ?: throw java.io.FileNotFoundException(uri.toString())
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        val f = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "zen.test.docs"
        const val EXTERNAL = "com.android.externalstorage.documents"
        val files = HashMap<String, File>()

        /** A plain document URI for [f]. */
        fun serve(f: File): Uri = Uri.parse("content://$AUTHORITY/document/${Uri.encode(f.name)}").also { files[it.toString()] = f }

        /** An external-storage document URI (`primary:<path>`) for a file under /storage/emulated/0. */
        fun serveExternal(f: File): Uri {
            val id = "primary:" + f.path.removePrefix("/storage/emulated/0/")
            return Uri.parse("content://$EXTERNAL/document/${Uri.encode(id)}").also { files[it.toString()] = f }
        }
    }
}

/** The host's primary external volume, which Environment.isExternalStorageManager() reads. */
fun addExternalVolume() { ShadowEnvironment.addExternalDir("emulated0") }

/** Grants or refuses all-files access (Environment.isExternalStorageManager) through the app-op. */
fun setAllFilesAccess(granted: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    addExternalVolume()
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        "android:manage_external_storage", app.applicationInfo.uid, app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}

class AppDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun start(): AppDriver {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        Robolectric.setupContentProvider(DocsProvider::class.java, DocsProvider.AUTHORITY)
        Robolectric.setupContentProvider(DocsProvider::class.java, DocsProvider.EXTERNAL)
        addExternalVolume()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    fun recreate() { controller.recreate(); idle() }

    fun stop() { ViewRootForTest.onViewCreatedCallback = null; DocsProvider.files.clear() }

    /** Lets the main looper and background loads run for about [ms] milliseconds. */
    fun idle(ms: Long = 400) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(part: String) = texts().any { part in it }

    /** Waits up to [ms] for a text containing [part]. */
    fun waitFor(part: String, ms: Long = 8000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!has(part)) { if (System.currentTimeMillis() > end) return false; idle(100) }
        return true
    }

    /** Clicks the last clickable node whose text contains [part]. */
    fun click(part: String) {
        val n = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { part in it } }
            ?: error("no clickable '$part' in ${texts()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the first node that carries [key] (a checkbox: ToggleableState). */
    fun clickToggle(key: androidx.compose.ui.semantics.SemanticsPropertyKey<*>) {
        nodes().first { it.config.getOrNull(key) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Answers the next launched picker (or settings screen) with [uri]; null cancels it. */
    fun answer(uri: Uri?, code: Int = Activity.RESULT_OK): Intent {
        val sa = shadowOf(activity)
        val started = sa.nextStartedActivityForResult ?: error("no picker was launched")
        sa.receiveResult(started.intent, code, uri?.let { Intent().setData(it) })
        idle()
        return started.intent
    }

    fun pick(f: File) = answer(DocsProvider.serve(f))

    /** Draws the activity's window into a PNG (real pixels in Robolectric's native graphics mode). */
    fun screenshot(out: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
