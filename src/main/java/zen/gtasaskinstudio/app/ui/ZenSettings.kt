/*
 * Holds an in-memory, Compose-observable flag, so readers recompose whenever showWarnings is
 * assigned.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Transiente UI-Optionen. */
object ZenSettings {
    var showWarnings by mutableStateOf(false)   // Warnungen anzeigen
}
