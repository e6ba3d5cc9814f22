package online.galvivio.runner.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Global flag: is a sheet currently open. */
object SheetUp {
    /**
     * Single process-wide state. Composables reading it recompose when it changes.
     */
    val up: MutableState<Boolean> = mutableStateOf(false)
}
