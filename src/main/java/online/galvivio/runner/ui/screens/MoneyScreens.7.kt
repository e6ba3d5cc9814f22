package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import online.galvivio.runner.net.WithdrawApi
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// Withdrawal row of the money screens: one row per withdrawal with its amount, chain,
// date, status and signature, where a tap copies the signature.
@Composable
private fun WithdrawalRow(w: WithdrawApi.Withdrawal) {
    val handle = LocalClipboardManager.current
    val shape = RoundedCornerShape(deckDp(10))
    // Bottom padding comes before clip and border, so the gap between rows stays outside the card.
    Column(
        Modifier.fillMaxWidth()
            .padding(bottom = deckDp(8))
            .clip(shape).background(RT.pit)
            .border(1.dp, RT.rail, shape)
            .padding(horizontal = deckDp(11), vertical = deckDp(9)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    w.amountLamports?.let { fmtAmount(it, w.chain) } ?: "—",
                    color = RT.ink, style = displayPx(13, FontWeight.Bold),
                )
                // The first 16 characters of an ISO-style timestamp keep the date plus hours and
                // minutes, with the 'T' separator shown as a space.
                Text(
                    w.chain.uppercase() + " · " +
                        (w.createdAt?.take(16)?.replace('T', ' ') ?: "—"),
                    color = RT.ashDim, style = monoPx(7),
                )
            }
            // Pending is checked first, so it shows amber whatever the status text says; unknown
            // statuses fall through to red.
            val dot = when {
                w.isPending -> RT.amber
                w.status.lowercase() == "landed" -> RT.gain
                else -> RT.blood
            }
            Text(w.status.uppercase(), color = dot, style = monoPx(6.5, tracking = 0.11f))
        }
        w.signature?.let { sig ->
            Spacer(Modifier.height(deckDp(6)))
            Row(
                Modifier.clickable { handle.setText(AnnotatedString(sig)) },
                horizontalArrangement = Arrangement.spacedBy(deckDp(6)),
            ) {
                // Only the ends are shown, while the tap copies the full signature.
                Text(
                    "${sig.take(4)}…${sig.takeLast(4)}",
                    color = RT.cyan, style = monoPx(7.5),
                    modifier = Modifier.weight(1f),
                )
                Text("VIEW ↗", color = RT.cyan, style = monoPx(7.5))
            }
        }
    }
}

// Converts a raw on-chain amount to whole coins (18 decimals on robinhood, 9 otherwise)
// and drops trailing zeros.
private fun fmtAmount(raw: Long, chain: String): String {
    val divisor = if (chain.lowercase() == "robinhood") 1e18 else 1e9
    val unit = if (chain.lowercase() == "robinhood") "ETH" else "SOL"
    // Locale.ROOT keeps '.' as the decimal separator, so the trims strip trailing zeros and then a
    // bare point: 1_500_000_000 on solana gives "1.5000", then "1.5 SOL", and zero gives "0 SOL".
    return String.format(Locale.ROOT, "%.4f", raw / divisor).trimEnd('0').trimEnd('.') + " " + unit
}
