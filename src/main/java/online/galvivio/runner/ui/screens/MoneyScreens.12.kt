package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// ── helpers ──────────────────────────────────────────────────────────────────

/** Native-token amount at up to 6 dp, trailing zeros and dot trimmed. */
private fun fmtNative6(v: Double): String =
    "%.6f".format(v).trimEnd('0').trimEnd('.')

/**
 * Only "solana", in any letter case, maps to the gain colour; every other chain string, empty
 * included, gets cyan. The badge and unit helpers below use the same test, so keep all three in
 * step.
 */
@Composable
private fun chainColor(chain: String) =
    if (chain.lowercase() == "solana") RT.gain else RT.cyan

/** Ribbon stamp per chain: RH or SOLANA. */
private fun chainBadge(chain: String): String =
    if (chain.lowercase() == "solana") "◎ SOLANA" else "▲ RH"
/** Unit of the spendable side. */
private fun fromUnitOf(chain: String): String =
    if (chain.lowercase() == "solana") "SOL" else "ETH"

// ── AMOUNT CHIPS ─────────────────────────────────────────────────────────────

/** Preset / choice chip. [label] is shown as given; [filled] highlights the
 *  chip in butter; [enabled] gates clicks and dims the label when false. */
@Composable
private fun AmountChipMoney(label: String, filled: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // One shape serves both clip and border so the fill and the outline share the same rounded
    // corners.
    val shape = RoundedCornerShape(deckDp(9))
    // Clip comes before background so the fill is rounded. Clickable sits before padding so the
    // padded area also takes taps.
    Box(
        modifier
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(
                if (filled) RT.butter.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f)
            )
            .border(1.dp, if (filled) RT.butter else RT.rail, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = deckDp(4), vertical = deckDp(8)),
        contentAlignment = Alignment.Center,
    ) {
        // Disabling dims only the label; background and border still follow filled.
        Text(label, color = if (enabled) RT.ink else RT.ashDim, maxLines = 1, style = displayPx(13, FontWeight.Bold))
    }
}

/** Small dimmed section heading. */
@Composable
private fun H6Money(t: String) = Text(
    t,
    style = monoPx(8.5, letter = 0.20f),
    color = RT.ashDim,
    modifier = Modifier.padding(top = deckDp(13), bottom = deckDp(8)),
)
