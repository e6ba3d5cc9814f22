/*
 * Adds one lazy item whose button sets the shared more flag to true for the next search. Nothing
 * here sets it back to false.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.theme.RT

/** "SHOW 50" button; sets [more] for the next search. */
fun LazyListScope.showMoreItem(more: MutableState<Boolean>) {
    item {
        GhostButton("SHOW 50", onClick = { more.value = true }, accent = RT.cyan)
    }
}
