package online.galvivio.runner.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/** The two-line "GRANT ONE-TAP" preview banner with its "2" badge, framed by a dashed outline. */
@Composable
private fun GrantPreviewRow() {
    val shape = RoundedCornerShape(deckDp(10))
    // The width and dash lengths are raw pixels, not dp: a 1 px line with 6 px dashes and 5 px
    // gaps at any density.
    val stroke = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f))
    // Order matters: the top padding comes before drawBehind, so the dashed frame starts below
    // that 8 gap. The later padding insets the badge and text inside the frame.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = deckDp(8))
            .drawBehind {
                drawRoundRect(RT.Rail, cornerRadius = CornerRadius(14.dp.toPx()), style = stroke)
            }
            .padding(horizontal = deckDp(10), vertical = deckDp(5)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(deckDp(9)),
    ) {
        Box(
            Modifier.size(deckDp(20)).clip(CircleShape).border(1.dp, RT.Rail, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("2", color = RT.AshDim, style = monoPx(8))
        }
        // weight(1f) gives the text column all the width left after the 20 badge and the 9
        // spacing.
        Column(Modifier.weight(1f)) {
            Text("GRANT ONE-TAP", color = RT.Ash, style = displayPx(11.5, FontWeight.Bold))
            Text("AFTER SOL LANDS · SIGN ONCE, NEVER AGAIN PER TRADE",
                color = RT.AshDim, style = monoPx(7, letterSpacingEm = 0.05f))
        }
    }
}
