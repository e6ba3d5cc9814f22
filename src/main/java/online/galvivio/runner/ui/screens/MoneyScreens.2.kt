package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// ── Small money widgets ──────────────────────────────────────────────────────

@Composable
private fun StepRow(number: Int, title: String, subtitle: String, state: String) {
    // State is matched against exact strings. Anything other than "done" or "now" draws the circle
    // like a pending step, but only "wait" dims the title.
    val done = state == "done"
    val now = state == "now"
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = deckDp(6)),
            horizontalArrangement = Arrangement.spacedBy(deckDp(9)),
            verticalAlignment = Alignment.Top
        ) {
            // A done step gets a filled circle and no border. Every other step gets a 1dp outline,
            // which is butter-coloured only for the current step.
            Box(
                modifier = Modifier.size(deckDp(18))
                    .clip(CircleShape)
                    .background(if (done) RT.gain else Color.Transparent)
                    .then(if (done) Modifier else Modifier.border(1.dp, if (now) RT.butter else RT.rail, CircleShape)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (done) "✓" else "$number",
                    color = if (done) Color(0xFF080D15) else if (now) RT.butter else RT.ashDim,
                    style = monoPx(8)
                )
            }
            // The weight gives the text whatever width the circle leaves, so long titles wrap
            // instead of pushing the circle aside.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (state == "wait") RT.ashDim else RT.ink,
                    style = displayPx(11.5, FontWeight.Bold)
                )
                // Capped at two lines so a long subtitle cannot grow the row further.
                Text(
                    subtitle,
                    maxLines = 2,
                    color = RT.ashDim,
                    style = monoPx(7.5)
                )
            }
        }
        // The divider is drawn under every row, including the last one.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1F93A9C4)))
    }
}
