package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.galvivio.runner.net.StashFund
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.dotGlow
import online.galvivio.runner.ui.theme.monoPx

// ─── stash card ────────────────────────────────────────────────────────────

@Composable
private fun StashCard(
    phase: FundPhase, balance: Double?, address: String, rhAddress: String?,
    lastLanded: Double?, lastLandedAgeSec: Long?, sentAmount: Double?,
    loading: Boolean, onClick: () -> Unit, onTunnelClick: () -> Unit,
) {
    val shape = RoundedCornerShape(11.deckDp())
    val failed = balance == null      // null = couldn't read
    // A failed read is checked before the phase, so the dot goes dim even while SENT.
    val dot = when {
        failed -> RT.ashDim
        phase == FundPhase.SENT -> RT.amber
        else -> RT.gain
    }
    // Loading is checked first, so "CHECKING…" replaces a failure or sent notice during a refresh.
    val sub = when {
        loading -> "CHECKING…"
        failed -> "COULDN'T READ · TAP TO RETRY"
        phase == FundPhase.SENT && sentAmount != null ->
            "SENT ${StashFund.fmtAmount(sentAmount)} SOL · TAP TO REFRESH"
        else -> "TAP TO REFRESH"
    }
    // The tunnel goes live once a Robinhood wallet is linked or SOL has landed.
    val hasRh = !rhAddress.isNullOrBlank() || (balance ?: 0.0) > 0.0
    val tunnelC = if (hasRh) RT.cyan else RT.ashDim
    // Taps are ignored while loading, so a refresh can't start twice.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(RT.pit)
            .border(1.dp, RT.rail, shape)
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = 11.deckDp(), vertical = 7.deckDp()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(5.deckDp()).dotGlow(dot, 7.dp)
                    .clip(CircleShape).background(dot),
            )
            Text("BALANCE", color = RT.ashDim, style = monoPx(7, ls = 0.18f),
                modifier = Modifier.padding(start = 6.deckDp()))
            // Amber only for a readable SENT balance; a failed read keeps the dim colour.
            Text(sub, color = if (phase == FundPhase.SENT && !failed) RT.amber else RT.ashDim,
                style = monoPx(7, ls = 0.08f), textAlign = TextAlign.End, maxLines = 1,
                modifier = Modifier.weight(1f).padding(start = 6.deckDp()))
        }
        Row(Modifier.padding(top = 3.deckDp()), verticalAlignment = Alignment.Bottom) {
            Text(fmt4(balance), color = RT.ink, style = displayPx(24, FontWeight.Bold))
            Text(" SOL", color = RT.ash, style = displayPx(12, FontWeight.Bold),
                modifier = Modifier.padding(bottom = 2.deckDp()))
        }
        // The last SOL that landed on this wallet, with its age when known.
        if (lastLanded != null) {
            // Without an age, the suffix is dropped and only the amount shows.
            val ago = lastLandedAgeSec?.let { " · ${agoLabel(it)}" } ?: ""
            Text("+${"%.4f".format(lastLanded)} LANDED$ago", color = RT.gain,
                style = monoPx(7.5, ls = 0.06f), modifier = Modifier.padding(top = 2.deckDp()))
        }
        Text("◎ ${shortAddr(address)} · SOLANA", color = RT.ashDim,
            style = monoPx(7, ls = 0.08f), modifier = Modifier.padding(top = 6.deckDp()))
        // The tunnel line; tappable only while it is live.
        val tunnel = if (hasRh)
            "▲ ROBINHOOD · ${rhAddress?.takeIf { it.isNotBlank() }?.let { shortAddr(it) } ?: "NO WALLET YET"} · OPEN THE TUNNEL ›"
        else "▲ ROBINHOOD · NO WALLET YET · THE TUNNEL OPENS WHEN SOL LANDS"
        // The click handler is attached only while the tunnel is live. With SOL landed but no
        // linked wallet, the line still reads "NO WALLET YET" yet stays tappable.
        Text(tunnel,
            color = tunnelC, style = monoPx(7, ls = 0.08f),
            modifier = Modifier.padding(top = 3.deckDp())
                .then(if (hasRh) Modifier.clickable(onClick = onTunnelClick) else Modifier))
    }
}

/** "12 MIN AGO" / "3 H AGO" — for the last fill on the stash. */
private fun agoLabel(sec: Long): String = when {
    // Seconds up to 89, then whole minutes by flooring: 150 s is "2 MIN AGO".
    sec < 90 -> "$sec S AGO"
    // Minutes up to 89 (5399 s); from 5400 s it switches to floored hours, e.g. 7300 s is "2 H
    // AGO".
    sec < 90 * 60 -> "${sec / 60} MIN AGO"
    else -> "${sec / 3600} H AGO"
}
