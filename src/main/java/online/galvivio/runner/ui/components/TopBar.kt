/*
 * Draws a full-width title row with an optional tappable back glyph, the upper-cased title, and
 * caller-supplied actions pushed to the far end. It keeps no state, and the back control appears
 * only when a callback is given.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.monoPx

/**
 * Shared screen title row: caps label, optional back on the left, actions on
 * the right.
 */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Minimum height of Space.hit keeps a consistent touch height even when the row holds only
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onBack hides the glyph, so the title starts at the left edge.
        if (onBack != null) {
            // Because heightIn comes before clickable, the tap target is at least Space.hit tall,
            // and wrapContentHeight centers the small glyph within it.
            Text(
                "‹",
                color = RT.ash,
                style = monoPx(9, letterSpacingEm = 0.14f),
                modifier = Modifier
                    .heightIn(min = Space.hit)
                    .clickable(onClick = onBack)
                    .wrapContentHeight()
                    .padding(end = 12.dp),
            )
        }
        Text(
            title.uppercase(),
            color = RT.ashDim,
            style = monoPx(9, letterSpacingEm = 0.20f),
        )
        // This weighted spacer takes all leftover width, which pushes the actions to the right
        // edge despite Arrangement.Start.
        Spacer(Modifier.weight(1f))
        // Actions run in RowScope, so callers can apply weight or align to their items.
        actions()
    }
}
