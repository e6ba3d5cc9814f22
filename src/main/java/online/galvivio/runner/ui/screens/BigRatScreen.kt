/*
 * Renders a scrollable detail screen for one WhoBuy entry: a tinted emoji badge, the handle and
 * address line, a two-by-two grid of stat tiles, a notice and a reminder button. BigRatScreen only
 * reads fields from rat and holds one piece of local state, the noted flag. Pressing the button
 * sets that flag, which disables the button and changes both its label and the caption under it.
 * Each stat is drawn by the private StatTile, which takes its width from the weight modifier the
 * row passes in. The onRemind callback defaults to doing nothing, so callers may leave it out.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.WhoBuy
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/** Detail view of a live board pair. */
@Composable
fun BigRatScreen(
    rat: WhoBuy,
    onBack: () -> Unit,
    onRemind: () -> Unit = {},
) {
    // noted is kept with remember rather than rememberSaveable, so it survives recomposition but
    // resets when the screen leaves the composition or the configuration changes.
    var noted by remember { mutableStateOf(false) }
    // verticalScroll comes before both paddings, so the horizontal and bottom padding scroll along
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RT.void)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen)
            .padding(bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenTopBar("HOT PAIR", onBack)
        // Two boxes are stacked and centred: a 100dp radial glow drawn behind a 64dp circular
        // badge, both coloured from rat.tint at different alphas.
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(rat.tint.copy(alpha = 0.3f), Color.Transparent)
                        )
                    )
            )
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(rat.tint.copy(alpha = 0.14f))
                    .border(1.dp, rat.tint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(rat.emoji, style = displayPx(28))
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(rat.handle, color = RT.ink, style = displayPx(20, FontWeight.Bold))
        Text(
            "${rat.addrShort} · ${rat.ago} ON BOARD",
            color = RT.ashDim,
            style = monoPx(9, letterSpacing = 0.1f),
        )
        Spacer(Modifier.height(12.dp))
        // Each tile gets weight(1f), so the two tiles split the row width equally after the 6dp
        // gap.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StatTile("TOKEN", rat.token, RT.ink, Modifier.weight(1f))
            StatTile("WINDOW", rat.sizeLabel, RT.gain, Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // rat.inProfit drives both the word and its colour, gain for UP and blood for DOWN.
            StatTile(
                "GROWTH",
                if (rat.inProfit) "UP" else "DOWN",
                if (rat.inProfit) RT.gain else RT.blood,
                Modifier.weight(1f),
            )
            // A mint of eight or more characters is shortened to its first and last four, so
            // "ABCDEFGHWXYZ" becomes "ABCD…WXYZ". Anything shorter shows only a dash.
            StatTile(
                "MINT",
                if (rat.mint.length >= 8) rat.mint.take(4) + "…" + rat.mint.takeLast(4) else "—",
                RT.ink,
                Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "WALLET TRACK · NEEDS LANVIRA",
            modifier = Modifier.fillMaxWidth(),
            color = RT.ashDim,
            textAlign = TextAlign.Start,
            style = monoPx(9, letterSpacing = 0.2f),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Follow / last buys land with Lanvira. This screen is the live board pair only.",
            modifier = Modifier.fillMaxWidth(),
            color = RT.ashDim,
            style = monoPx(9),
        )
        Spacer(Modifier.height(18.dp))
        // enabled is the inverse of noted, so the button can be pressed only while nothing has
        // been noted yet.
        PrimaryButton(
            text = if (noted) "NOTED" else "REMIND ME · LANVIRA",
            bg = RT.gold,
            fg = Color(0xFFFFF0B8),
            enabled = !noted,
        ) {
            // The flag is set before onRemind runs, and the flag alone drives the label, the
            // enabled state and the caption below.
            noted = true
            onRemind()
        }
        Spacer(Modifier.height(8.dp))
        // The caption follows the same flag: a gain-coloured confirmation once noted, and a dim
        // hint before that.
        Text(
            if (noted) "✓ WILL TRACK AFTER WALLET" else "PUSHED THE SECOND THEY BUY · AFTER LANVIRA",
            color = if (noted) RT.gain else RT.ashDim,
            style = monoPx(8, letterSpacing = 0.1f),
        )
    }
}

@Composable
private fun StatTile(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier,
) {
    // The caller's modifier is applied first, so the row's weight sizes the tile before the clip
    // and background. The padding is applied last, so it sits inside the border.
    Column(
        modifier = modifier
            .clip(Radius.md)
            .background(RT.pit)
            .border(1.dp, RT.rail, Radius.md)
            .padding(10.dp),
    ) {
        Text(label, color = RT.ashDim, style = monoPx(8, letterSpacing = 0.14f))
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 keeps a long value, such as a long token name, from wrapping and making the
        // tile taller than its neighbour.
        Text(value, color = color, style = displayPx(16, FontWeight.Bold), maxLines = 1)
    }
}
