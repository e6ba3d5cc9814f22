package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx
import online.galvivio.runner.ui.theme.outerGlow

/**
 * Card offering two ways in: grant once, or sign every trade. armed marks a grant in progress.
 */
@Composable
private fun GrantCard(
    armed: Boolean,
    onGrant: () -> Unit,
    onInjectOnly: () -> Unit,
) {
    // The clip and border share this shape so their corners line up.
    val shape = RoundedCornerShape(deckDp(11))
    // Modifier order matters here. The glow comes before clip, so the clip does not cut it off.
    // Clip comes before background, so the fill takes the rounded corners. The last padding only
    // insets the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = deckDp(12))
            .outerGlow(RT.butter.copy(alpha = 0.7f), 24.dp, 11.dp)
            .clip(shape)
            .background(RT.pit)
            .border(1.dp, RT.butter.copy(alpha = 0.5f), shape)
            .padding(horizontal = deckDp(12), vertical = deckDp(11)),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(deckDp(8)),
        ) {
            Box(
                modifier = Modifier
                    .size(deckDp(20))
                    .clip(CircleShape)
                    .border(1.dp, RT.butter, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "2",
                    color = RT.butter,
                    style = monoPx(8),
                )
            }
            Text("GRANT ONE-TAP", color = RT.ink, style = displayPx(16, FontWeight.Bold))
        }
        Text(
            text = "Sign once now and every trade after is a single tap — no signing modal " +
                "while the clock runs. Solana arms now; Robinhood arms itself after your " +
                "first move through the tunnel.",
            color = RT.ash,
            style = bodyPx(10.5),
            modifier = Modifier.padding(top = deckDp(7)),
        )
        Spacer(Modifier.height(deckDp(10)))
        // While armed is true both buttons are disabled, so a second grant or an entry without
        // granting cannot start while arming is in progress. The grant label shows progress during
        // that time.
        SendButton(
            text = if (armed) "ARMING…" else "GRANT · ENTER THE PIT",
            onClick = onGrant,
            enabled = !armed,
        )
        Spacer(Modifier.height(deckDp(6)))
        // Enter without granting; every trade then asks for a signature.
        SendButton(
            text = "ENTER · SIGN EVERY TRADE",
            onClick = onInjectOnly,
            accent = "ghost",
            enabled = !armed,
            secondary = true,
        )
    }
}
