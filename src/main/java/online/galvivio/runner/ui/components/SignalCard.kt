/*
 * Draws one runner as a signal card and formats the numbers it shows. SignalCard reads a Runner
 * and lays out four rows top to bottom: identity header, venue and utility pills, candle chart,
 * and the FORM tally beside the fire button. It formats values with mcap2sig, ordinal and Fmt, and
 * draws pills with UtilityChip. It keeps no state of its own; each tap zone forwards to its own
 * callback. The armed flag only switches colours and which fire button shows. FormStrip is a
 * separate badge that takes raw form numbers instead of a Runner.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import java.time.OffsetDateTime
import java.util.Locale
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.brushCardPit
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono
import online.galvivio.runner.ui.theme.outerGlow

/** Signal card for one runner: identity header, venue/utility row, candle chart,
 *  FORM tally and the fire button. `armed` switches the card to its selected look. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SignalCard(
    runner: Runner,
    modifier: Modifier = Modifier,
    armed: Boolean = false,
    onSend: () -> Unit,
    onOpenForm: () -> Unit,
    onAppearance: () -> Unit = {},
    onOpen: () -> Unit = {},
    onActivate: () -> Unit = {}, // tap / double-tap / long-press on the chart
) {
    // Rail color: armed → CYAN border; HOT → MAGENTA; otherwise mono rail.
    val railColor = when {
        // Armed is checked first, so an armed card that is also hot gets the cyan rail, not
        // magenta.
        armed         -> RT.cyan.copy(alpha = 0.45f)
        runner.isHot  -> RT.magenta.copy(alpha = 0.55f)
        else          -> RT.rail
    }
    // The glow uses the same rule as the rail, so the magenta halo never appears on an armed card.
    val glow = if (runner.isHot && !armed)
        Modifier.outerGlow(RT.magenta, blur = 28.dp, alpha = 0.5f)
    else Modifier
    // Copies the full mint (CA) to the clipboard.
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // This local function captures the clipboard and context from composition, so it runs only
    // from a click handler. It copies the full mint, not the shortened text on the chip.
    fun copyMint() {
        clipboard.setText(AnnotatedString(runner.mint))
        Toast.makeText(ctx, "CA copied", Toast.LENGTH_SHORT).show()
    }
    // One card shape always; state shows through the rail color and background.
    Column(
        modifier
            .fillMaxWidth()
            .then(glow)
            .clip(Radius.xl)
            .then(if (armed) Modifier.background(RT.pit, Radius.xl)
                  else Modifier.background(brushCardPit(), Radius.xl))
            .border(1.dp, railColor, Radius.xl)
            .clickable(onClick = onOpen)
            .padding(vertical = 12.dp),
    ) {
        // Identity header: avatar · ticker/pack + MCAP row · holder count on the right.
        Row(
            Modifier.padding(horizontal = 12.dp),  // slight inward pad — ticker/MCAP off the very edge
            verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(runner.symbol, 36, mint = runner.mint)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticker size steps down with length (≤6 → 19sp, ≤9 → 15sp, else 12sp).
                    // Unresolved fallback symbols get a smaller ash mono treatment.
                    val sym  = runner.symbol.take(12)
                    // The symbol is capped at 12 characters first, so the smallest step covers
                    // lengths 10 to 12. For example, "BONKER" (6) gets 19 and "PEPEWIFHAT" (10)
                    // gets 12.
                    val tTxt = if (sym.length <= 6) 19 else if (sym.length <= 9) 15 else 12
                    // Fallback symbols drop the "$" prefix and get a trailing ellipsis at a fixed
                    // mono 15, ignoring the size steps above.
                    if (runner.symbolFallback) {
                        Text("$sym…", color = RT.ashDim, maxLines = 1,
                            style = mono(15, letter = 0.02f))
                    } else {
                        Text("$$sym", color = RT.ink, maxLines = 1,
                            style = display(tTxt, FontWeight.Bold).copy(letterSpacing = 0.02f.em))
                    }
                    Spacer(Modifier.width(6.dp))
                    // PACK × N chip.
                    Box(
                        Modifier.border(1.dp, if (armed) RT.rail else RT.violet, Radius.sm)
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    ) { Text("PACK ×${runner.pack}", color = if (armed) RT.ash else RT.violet,
                        style = mono(8, letter = 0.06f)) }
                    // The chain mark is added only for isRh runners and sits right after the PACK
                    // chip.
                    if (runner.isRh) { Spacer(Modifier.width(5.dp)); RhChainMark() }
                }
                // MCAP line — mcap + token age, then the mint as a tappable copy-CA chip.
                val mintFull = runner.mint
                // Mints longer than 10 characters show the first and last four, e.g. 44 characters
                // become "AbCd…WxYz". Mints of 10 or fewer are shown whole.
                val mintShort = if (mintFull.length > 10)
                    "${mintFull.take(4)}…${mintFull.takeLast(4)}" else mintFull
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Age label without its " OLD" suffix; re-added only when an age is known.
                    val age = runner.ageLabel.removeSuffix(" OLD").trim()
                    // mcapUsd wins when present; otherwise mcap is used, and mcap2sig turns null
                    // into "$—". With an ageLabel of "3H OLD", age becomes "3H" and the line reads
                    // "… MCAP · 3H OLD". Blank, "—" or "–" ages leave the suffix off.
                    val statsTxt = "${mcap2sig(runner.mcapUsd ?: runner.mcap)} MCAP" +
                        if (age.isNotBlank() && age != "—" && age != "–") " · $age OLD" else ""
                    Text(statsTxt, color = RT.ash, maxLines = 1,
                        style = mono(9, letter = 0.03f))
                    Spacer(Modifier.width(5.dp))
                    // This chip has its own clickable, so a tap on it copies the mint and is
                    // consumed before the card's onOpen sees it.
                    Text("$mintShort ⧉", color = RT.ashDim, maxLines = 1,
                        style = mono(9, letter = 0.02f),
                        modifier = Modifier.clickable(onClick = ::copyMint))
                }
            }
            // Holder count + 5m delta, right-aligned via the End column.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // When holders is null, a dash is shown instead of a count.
                Text(runner.holders?.let { Fmt.count(it.toInt()) } ?: "—",
                    color = if (armed) RT.cyan else RT.gain,
                    style = display(19, FontWeight.Bold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label("HOLDERS", size = 7, letter = 0.16f)
                    // 5m holder delta — green when up, red when down.
                    runner.holdersDelta5m?.let { d ->
                        Spacer(Modifier.width(4.dp))
                        // A delta of zero counts as up, so it shows "+0" in the gain colour. When
                        // the delta is null, nothing is drawn, spacer included.
                        Text(
                            if (d >= 0) "+$d" else d.toString(),
                            color = if (d >= 0) RT.gain else RT.blood,
                            style = mono(7, letter = 0.04f),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        // Utility row: venue marks left · RACING + 🐾 pill right.
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Venue marks for launchpad + DEX; falls back to a two-letter mark
            // when neither resolves to a known venue.
            for (mark in Venue.marksFor(runner.isRh, runner.launchpad, runner.dexName)) {
                VenueMark(mark)
                Spacer(Modifier.width(4.dp))
            }
            // The two-letter mark is added only when neither field resolves through Venue.of. The
            // launchpad name is preferred over the DEX name, e.g. "meteora" gives "ME".
            // Locale.ROOT keeps the uppercasing the same on every device locale.
            if (Venue.of(runner.launchpad) == null && Venue.of(runner.dexName) == null) {
                (runner.launchpad ?: runner.dexName)?.let {
                    VenueLetterMark(it.take(2).uppercase(Locale.ROOT))
                    Spacer(Modifier.width(4.dp))
                }
            }
            // RIGHT side: RACING count + appearance medal (cyan/violet per card state).
            // Spacer(weight=1) consumes ALL leftover width so the pills sit flush right.
            Spacer(Modifier.weight(1f))
            // When racingN is null, the chip reads "— RACING" so it always takes up its place.
            UtilityChip("${runner.racingN?.let { "$it RACING" } ?: "— RACING"}",
                if (armed) RT.ash else RT.cyan)
            // The appearance medal appears only when appearanceN is set, and it is the only
            // utility pill that is clickable.
            runner.appearanceN?.let {
                Spacer(Modifier.width(6.dp))
                UtilityChip("${ordinal(it)} 🐾",
                    if (armed) RT.ash else RT.violet,
                    onClick = onAppearance)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Candle chart anchored at the signal's fire time. Tap, long-press or
        // double-tap anywhere on the chart → onActivate. The FORM row below has
        // its own tap target.
        val tConfirmEpoch = runner.firedAt?.let {
            // firedAt is parsed as an ISO-8601 timestamp with an offset. Any parse failure gives
            // null, so the chart draws without an anchor instead of throwing.
            try {
                OffsetDateTime.parse(it).toEpochSecond()
            } catch (e: Exception) {
                null
            }
        }
        // All three gestures go to onActivate, so a long-press or double-tap does the same as a
        // tap. The Box spans the full width so the whole chart area responds.
        Box(Modifier.fillMaxWidth()
            .combinedClickable(onClick = onActivate, onLongClick = onActivate,
                               onDoubleClick = onActivate)) {
            // The fallback price prefers lastPrice and uses priceUsd only when lastPrice is null.
            CandleChart(mint = runner.mint, fbPrice = runner.lastPrice ?: runner.priceUsd,
                        tConfirmEpoch = tConfirmEpoch, secondsLeft = runner.secondsLeft,
                        selected = armed)
        }
        // FORM tally (opens the form) · fire button.
        Spacer(Modifier.height(10.dp))
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // LEFT: FORM tally.
            // FORM button — tap to open the form
            Row(
                modifier = Modifier.weight(1f)
                    .height(44.dp)
                    .clip(Radius.lg)
                    .background(
                        if (armed) RT.ash.copy(alpha = 0.06f) else RT.gain.copy(alpha = 0.07f),
                        Radius.lg,
                    )
                    .border(
                        1.dp,
                        if (armed) RT.ash.copy(alpha = 0.45f) else RT.gain.copy(alpha = 0.45f),
                        Radius.lg,
                    )
                    .clickable(onClick = onOpenForm)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both branches give ash, so the FORM label looks the same whether armed or not.
                Text("FORM", color = if (armed) RT.ash else RT.ash,
                    style = mono(9, letter = 0.14f))
                Spacer(Modifier.width(8.dp))
                // With total 0 this shows amber "NO HISTORY YET". With cheesed 3, total 5 and peak
                // 42 it reads "3/5 · PEAK +42%" in gain. A peak of -12 reads "PEAK -12%" in blood,
                // the minus coming from the number itself. A peak of zero shows "+0%" in gain.
                Text(if (runner.form.total == 0) "NO HISTORY YET"
                     else "${runner.form.cheesed}/${runner.form.total} · PEAK ${if (runner.form.medianPeakPct >= 0) "+" else ""}${runner.form.medianPeakPct}%",
                    color = if (runner.form.total == 0) RT.amber
                            else if (runner.form.medianPeakPct < 0) RT.blood else RT.gain,
                    maxLines = 1, style = display(13, FontWeight.Bold))
                Spacer(Modifier.weight(1f))
                Text("›", color = RT.ash, style = display(14, FontWeight.Bold))
            }
            Spacer(Modifier.width(8.dp))
            // RIGHT: armed card shows the cyan BUY outline; otherwise the gradient
            // SEND IT. Both keep the same 110×44 size.
            if (armed) {
                val cyan = RT.cyan
                Box(
                    Modifier.width(110.dp).height(44.dp)
                        .clip(Radius.lg)
                        .border(1.dp, cyan, Radius.lg)
                        .clickable(onClick = onSend),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("BUY", color = cyan,
                        style = display(14, FontWeight.Bold).copy(letterSpacing = 0.14f.em))
                }
            } else {
                // The gradient runs across the button's bounds, and the dark label colour keeps
                // the text readable on it.
                val sendGrad = Brush.linearGradient(listOf(Color(0xFFFF6FA8), Color(0xFFFF3D8B)))
                Box(
                    Modifier.width(110.dp).height(44.dp).clip(Radius.lg)
                        .background(sendGrad, Radius.lg).clickable(onClick = onSend),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("SEND IT", color = Color(0xFF05090F),
                        style = display(14, FontWeight.Bold).copy(letterSpacing = 0.14f.em))
                }
            }
        }
    }
}

/**
 * UtilityChip draws a fixed-height 28dp pill whose border is the label colour at 45% alpha. It
 * becomes clickable only when onClick is given, and the clip sits before clickable so the press
 * ripple stays inside the rounded shape.
 */
@Composable
private fun UtilityChip(
    label: String,
    color: Color,
    onClick: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .height(28.dp)
            .clip(Radius.md)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .border(1.dp, color.copy(alpha = 0.45f), Radius.md)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, maxLines = 1,
            style = mono(9, letter = 0.08f))
    }
}
/**
 * The teens rule is checked first. So 11, 12, 13, 111 and 112 get "TH", while 21 gives "21ST", 102
 * gives "102ND" and 23 gives "23RD".
 */
private fun ordinal(n: Int) = "$n" + when {
    n % 100 in 11..13 -> "TH"; n % 10 == 1 -> "ST"; n % 10 == 2 -> "ND";
    n % 10 == 3 -> "RD"; else -> "TH" }
/**
 * mcap2sig picks the largest unit the value reaches. It keeps one decimal below 10 of that unit
 * and none from 10 up. For example, 1,234,567 gives n 1.23 and "$1.2M", and 45,600 gives n 45.6
 * and "$46K". Null, zero and negatives give "$—". format uses the default locale, so the decimal
 * separator follows the device.
 */
private fun mcap2sig(v: Double?): String {
    if (v == null || v <= 0) return "$—"
    val (div, suf) = when {
        v >= 1e9 -> 1e9 to "B"; v >= 1e6 -> 1e6 to "M"; v >= 1e3 -> 1e3 to "K"; else -> 1.0 to ""
    }
    val n = v / div
    return "$" + (if (n >= 10) "%.0f" else "%.1f").format(n) + suf
}

/**
 * FormStrip takes its numbers from the caller rather than from a Runner. The record text comes
 * from Fmt.record, and the peak is always drawn with a leading "+".
 */
@Composable
fun FormStrip(cheesed: Int, total: Int, peakPct: Int, thin: Boolean, modifier: Modifier = Modifier) {
    // FORM badge: cheesed/total record + peak %, with a caution line when the form is thin.
    Column(
        modifier.fillMaxWidth()
            .clip(Radius.sm).background(RT.gain.copy(alpha = 0.07f), Radius.sm)
            .border(1.dp, RT.gain.copy(alpha = 0.28f), Radius.sm)
            .padding(horizontal = 9.dp, vertical = 7.dp),
    ) {
        Label("FORM", color = RT.gain, size = 8, letter = 0.14f)
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Fmt.record(cheesed, total), color = RT.gain, style = display(11, FontWeight.Bold))
            Spacer(Modifier.width(4.dp))
            Text("CHEESED", color = RT.ash, style = mono(8, letter = 0.10f))
            Spacer(Modifier.width(8.dp))
            Text("·", color = RT.ashDim, style = mono(8))
            Spacer(Modifier.width(8.dp))
            Text("PEAK", color = RT.ash, style = mono(8, letter = 0.10f))
            Spacer(Modifier.width(4.dp))
            Text("+$peakPct%", color = RT.gain, style = display(11, FontWeight.Bold))
        }
        // The thin flag alone decides whether the amber line appears. Within it, cheesed and total
        // both zero choose the first-of-its-kind wording, and any other case gets the caution
        // wording.
        if (thin) {
            Spacer(Modifier.height(4.dp))
            Text(
                if (cheesed == 0 && total == 0) "NO HISTORY YET — FIRST OF ITS KIND"
                else "THIN FORM — TREAT WITH CAUTION",
                color = RT.amber, style = mono(7, letter = 0.14f),
            )
        }
    }
}
