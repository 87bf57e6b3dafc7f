package zen.gtasaskinstudio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial state for the skeleton toggle: off.
private fun skeletonState(): MutableState<Boolean> = mutableStateOf(false)
