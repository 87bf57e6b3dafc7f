/*
 * Reads and writes user options in one private SharedPreferences file, and each load/save pair
 * shares a key. Every call catches all exceptions. A failed load returns its default (null or
 * false), and a failed save is dropped silently.
 */
package zen.gtasaskinstudio.app.ui

import android.content.Context

/** Persistierte Zen-Einstellungen (Theme, Sprache, Optionen). */
object ZenPrefs {
    private const val FILE = "zen_prefs"
    private const val KEY_DARK = "dark"
    private const val KEY_LANG = "lang"
    private const val KEY_WARN = "show_warnings"
    private const val KEY_HIDE_BETA = "hide_beta"

    /**
     * Null means the value was never saved, so the caller chooses the fallback. The getBoolean
     * default true is never used because contains is checked first.
     */
    fun loadDark(context: Context): Boolean? = try {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (p.contains(KEY_DARK)) p.getBoolean(KEY_DARK, true) else null
    } catch (e: Exception) { null }

    fun saveDark(context: Context, dark: Boolean) = try {
        // apply() commits to disk in the background, but later loads in this process see the new
        // value at once.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_DARK, dark).apply()
    } catch (e: Exception) { }

    /**
     * Returns null until saveLang has run once.
     */
    fun loadLang(context: Context): String? = try {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LANG, null)
    } catch (e: Exception) { null }

    fun saveLang(context: Context, lang: String) = try {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_LANG, lang).apply()
    } catch (e: Exception) { }

    /**
     * An absent key and a failed read both give false.
     */
    fun loadShowWarnings(context: Context): Boolean = try {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_WARN, false)
    } catch (e: Exception) { false }

    fun saveShowWarnings(context: Context, on: Boolean) = try {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_WARN, on).apply()
    } catch (e: Exception) { }

    /**
     * Off by default: false when the key is unset or the read fails.
     */
    fun loadHideBeta(context: Context): Boolean = try {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_HIDE_BETA, false)
    } catch (e: Exception) { false }

    fun saveHideBeta(context: Context, hide: Boolean) = try {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_HIDE_BETA, hide).apply()
    } catch (e: Exception) { }
}
