/*
 * Renders the detail screen for one Runner: a ticker header with coin age and a market-cap and
 * holder summary, a column of key/value rows, and the action buttons. Every value is read straight
 * from the Runner passed in, and the only state held here is the scroll position. Each button
 * hands control back to the caller through its callback. A missing value is shown as an em dash,
 * and PeekRow compares against that exact string to dim it, so every placeholder here must use the
 * same character.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun PeekSheet(
    runner: Runner,
    onSend: () -> Unit,
    onOpenForm: () -> Unit,
    onOpenTrail: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(RT.pit)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        ScreenTopBar("THE PEEK", onBack)

        // Fallback tickers are shown truncated and dimmed instead of with a "$" prefix.
        Row(verticalAlignment = Alignment.Bottom) {
            // The ellipsis is added whether or not the symbol was cut, so "ABC" still renders as
            // "ABC…".
            Text(if (runner.symbolFallback) runner.symbol.take(12) + "…" else "$" + runner.symbol,
                style = displayPx(22, FontWeight.Bold),
                color = if (runner.symbolFallback) RT.ashDim else RT.ink)
            // Coin age as a small mono suffix beside the ticker; blank or dash placeholders are skipped.
            val ageRaw = runner.ageLabel.trim()
            if (ageRaw.isNotBlank() && ageRaw != "—" && ageRaw != "–") {
                Spacer(Modifier.width(10.dp))
                Text(ageRaw, style = monoPx(9, letterSpacing = 0.10f), color = RT.ashDim, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
        Spacer(Modifier.height(2.dp))
        // The USD market cap is preferred, and mcap is used only when it is null. The holders
        // suffix appears only when holders is non-null, and toInt drops any fraction, so 1234.0 is
        // formatted as 1234.
        Label("${Fmt.usd(runner.mcapUsd ?: runner.mcap)} MCAP" + (runner.holders?.let { " · ${Fmt.count(it.toInt())} HOLDERS" } ?: ""), size = 9)
        Spacer(Modifier.height(16.dp))

        // --- detail rows ---
        val strategy = runner.gateNames?.takeIf { it.isNotEmpty() }?.joinToString(" · ") ?: "—"
        // A null or empty gate list both show the dash; otherwise ["A", "B"] becomes "A · B".
        PeekRow("STRATEGY", strategy)
        PeekRow("LAUNCHED ON", runner.launchpad ?: "—")
        PeekRow("DEX", runner.dexName ?: "—")
        PeekRow("PAIR", runner.pairLabel ?: "—")
        // Only an explicit false for lpTrusted hides the size, so a null lpTrusted still shows it.
        // The quote symbol and the USD value are each appended only when present.
        val lpSize = if (runner.lpTrusted == false || runner.lpQuoteUi == null) "—"
            else buildString {
                append(Fmt.price(runner.lpQuoteUi))
                runner.lpQuoteSymbol?.let { append(" $it") }
                runner.lpUsd?.let { append(" · ${Fmt.usd(it)}") }
            }
        PeekRow("LP SIZE", lpSize)
        // This uses the same trust gate as LP SIZE, and the percentage is printed as its plain
        // string form followed by "%".
        PeekRow("LP / MCAP", if (runner.lpTrusted == false || runner.lpMcapPct == null) "—" else "${runner.lpMcapPct}%")
        PeekRow("SIGHTINGS", runner.appearanceN?.toString() ?: "—")
        // Shows the first six and last four characters of the mint around an ellipsis.
        PeekRow("CA", runner.mint.take(6) + "…" + runner.mint.takeLast(4))

        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Equal weights split the row width evenly between the two buttons.
            Box(Modifier.weight(1f)) { PrimaryButton("THE FORM", onClick = onOpenForm, color = RT.gain, colorHi = RT.gain) }
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) { PrimaryButton("THE TRAIL", onClick = onOpenTrail, color = RT.violet, colorHi = RT.violet) }
        }
        Spacer(Modifier.height(10.dp))
        // At zero or fewer seconds left, the button switches to the "anyway" label in cyan.
        // Otherwise it shows the countdown in magenta, and both color slots get the same value.
        PrimaryButton(if (runner.secondsLeft <= 0) "GRAB IT ANYWAY" else "SEND IT · ${Fmt.countdown(runner.secondsLeft)}",
            onClick = onSend,
            color = if (runner.secondsLeft <= 0) RT.cyan else RT.magenta,
            colorHi = if (runner.secondsLeft <= 0) RT.cyan else RT.magenta)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Places the key on the left and pushes the value to the right edge with a weighted spacer,
 * keeping the value to one line. The trailing 6dp spacer adds the gap after each row, so callers
 * stack rows without their own spacing.
 */
@Composable
private fun PeekRow(key: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, RT.rail.copy(alpha = 0.5f)), Radius.sm)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(key, size = 8)
        Spacer(Modifier.weight(1f))
        Text(value, style = displayPx(13, FontWeight.Bold),
            color = if (value == "—") RT.ash else RT.ink,
            maxLines = 1)
    }
    Spacer(Modifier.height(6.dp))
}
