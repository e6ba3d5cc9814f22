package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
private fun MoneyHeader(title: String, right: String, rightColor: androidx.compose.ui.graphics.Color = RT.ink) {
    // The two padding calls add up: screen-side inset, then space above and below.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.screen).padding(top = deckDp(5), bottom = deckDp(10)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title and value stack vertically, each held to one line so the header height stays
        // fixed.
        Column {
            Text(title, color = RT.ash, maxLines = 1, style = monoPx(10.5))
            Text(right, color = rightColor, maxLines = 1, style = displayPx(18, FontWeight.Bold))
        }
    }
}

@Composable
private fun ARow(label: String, value: String, valueColor: androidx.compose.ui.graphics.Color = RT.ink, last: Boolean = false) {
    Column {
        Row(Modifier.fillMaxWidth().padding(vertical = deckDp(6)), verticalAlignment = Alignment.CenterVertically) {
            // Weighted children are measured after unweighted ones, so the value keeps its full
            // width and the label takes what is left, wrapping since it has no line limit.
            Text(label, color = RT.ash, style = monoPx(9.5, spacing = 0.05f), modifier = Modifier.weight(1f))
            Text(value, color = valueColor, maxLines = 1, style = displayPx(12.5, FontWeight.Bold))
        }
        // Thin divider below every row except the last one
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1F93A9C4)))
    }
}
