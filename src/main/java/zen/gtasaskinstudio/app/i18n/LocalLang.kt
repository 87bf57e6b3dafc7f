package zen.gtasaskinstudio.app.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Bahasa UI aktif. Default [Lang.ID]. */
val LocalLang: ProvidableCompositionLocal<Lang> = compositionLocalOf { Lang.ID }
