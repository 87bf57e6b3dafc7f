/*
 * Defines fixed dark and light Material 3 color schemes and chooses between them with a single
 * boolean. Any color role not listed keeps the library's baseline value for that mode.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the primary, secondary, background, surface, surfaceVariant and outline roles are
 * overridden. Roles such as error and tertiary come from darkColorScheme's defaults.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFE6DCC3),
    onPrimary = Color(0xFF2A2619),
    secondary = Color(0xFFB9B2A0),
    background = Color(0xFF121317),
    onBackground = Color(0xFFE9E6DE),
    surface = Color(0xFF1A1B21),
    onSurface = Color(0xFFE9E6DE),
    surfaceVariant = Color(0xFF26272F),
    onSurfaceVariant = Color(0xFFC9C5BA),
    outline = Color(0xFF8C8977),
)

private val LightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF4B452F),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF6E6957),
    background = Color(0xFFF6F3EB),
    onBackground = Color(0xFF1C1B17),
    surface = Color(0xFFFBF9F3),
    onSurface = Color(0xFF1C1B17),
    surfaceVariant = Color(0xFFE9E4D6),
    onSurfaceVariant = Color(0xFF4A473B),
    outline = Color(0xFF7B7765),
)

/** Severity tag colours of the issue cards, the same in both schemes: amber for warnings, green for info. */
internal val WarnColor: Color = Color(0xFFE0A030)
internal val OkColor: Color = Color(0xFF4CAF50)

/**
 * The dark flag is taken as given, and this function does not consult the system setting or stored
 * preferences itself.
 */
@Composable
fun ZenTheme(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (dark) DarkScheme else LightScheme,
        content = content,
    )
}
