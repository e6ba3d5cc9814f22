package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.monoPx

/** The 25/50/75/100% selector. */
@Composable
private fun PctRow(selected: Int?, onSelect: (Int) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = deckDp(6)),
        horizontalArrangement = Arrangement.spacedBy(deckDp(5))
    ) {
        // Each value is passed to onSelect as is; a null selected, or any value outside this list,
        // leaves every chip unhighlighted.
        listOf(25, 50, 75, 100).forEach { p ->
            val on = selected == p
            // One shape is shared by clip and border, so the outline follows the clipped corners
            // exactly.
            val shape = RoundedCornerShape(deckDp(6))
            // Equal weights split the row width evenly across the four chips, and heightIn keeps
            // each one at least Space.hit tall for tapping.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = Space.hit)
                    .clip(shape)
                    .background(if (on) RT.butter.copy(alpha = .12f) else Color(0x05FFFFFF))
                    .border(1.dp, if (on) RT.butter else RT.rail, shape)
                    .clickable { onSelect(p) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "$p%",
                    color = if (on) RT.butter else RT.ash,
                    maxLines = 1,
                    style = monoPx(7.5, letterSpacing = .1f)
                )
            }
        }
    }
}

@Composable
private fun InfoRow(key: String, value: String, valueStyle: TextStyle? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = deckDp(2)),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(key, color = RT.ash, style = monoPx(8.2, letterSpacing = .04f))
        // A null valueStyle falls back to monoPx(8.8).
        Text(value, color = RT.paper, style = valueStyle ?: monoPx(8.8))
    }
}

@Composable
private fun MiniStat(key: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // Clipping comes before background so the tinted fill stays inside the rounded corners.
    Column(
        modifier
            .clip(RoundedCornerShape(deckDp(6)))
            .background(color.copy(alpha = .05f))
            .border(1.dp, color.copy(alpha = 0.28f), RoundedCornerShape(deckDp(6)))
            .padding(vertical = deckDp(5), horizontal = deckDp(7))
    ) {
        Text(key, color = RT.ghost, style = monoPx(6.8, letterSpacing = .1f))
        // Single line with ellipsis keeps a long value from making this tile taller than its
        // neighbours.
        Text(
            value,
            color = color,
            style = monoPx(10.0, FontWeight.Bold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
