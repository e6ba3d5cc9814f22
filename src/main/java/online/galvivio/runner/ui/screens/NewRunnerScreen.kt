package online.galvivio.runner.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.components.LiveCandleBand
import online.galvivio.runner.ui.components.BreedBadge
import online.galvivio.runner.ui.components.TakeoverRays
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.motion.reducedMotion
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.glowText
import online.galvivio.runner.ui.theme.mono
import online.galvivio.runner.ui.theme.monoPx

import kotlin.math.roundToInt

/**
 * New Runner Found takeover: market cap, ticker, cohort/breed badge, the live
 * candle band, a past-behaviour form line and a big "Send it" button. With
 * [reducedMotion] the takeover rays are left out.
 */
@Composable
fun NewRunnerScreen(
    runner: Runner,
    onSend: () -> Unit,
    onLetItGo: () -> Unit,
    onTap: () -> Unit = {},
) {
    // Countdown to call-close, keyed on the runner so it resets for the next one.
    var secondsLeft by remember(runner.id) { mutableIntStateOf(runner.secondsLeft) }
    // The effect is keyed on runner.id. A new runner, or leaving composition, cancels the loop
    // before onLetItGo runs for the old runner. If secondsLeft starts at zero or below, the loop
    // is skipped and the runner is let go after the 600 ms pause.
    LaunchedEffect(runner.id) {
        while (secondsLeft > 0) { delay(1_000); secondsLeft-- }
        // Call has closed: brief pause, then let the runner go.
        delay(600)
        onLetItGo()
    }
    // This also holds during the 600 ms pause after the countdown, so the button already shows
    // GRAB IT ANYWAY before onLetItGo fires.
    val late = secondsLeft <= 0
    val reduced = reducedMotion()
    Box(
        Modifier
            .fillMaxSize()
            .background(RT.void),
    ) {
        // magenta spotlight + a dusting of butter from the upper-left
        Canvas(Modifier.fillMaxSize()) {
            // Colour fades out fully at 0.74 of a radius that is itself 0.74 of the longer side.
            // The centre sits at 30% of the width and 22% of the height.
            drawRect(
                brush = Brush.radialGradient(
                    colorStops = *arrayOf(
                        0f to RT.magenta.copy(alpha = 0.45f),
                        0.45f to RT.butter.copy(alpha = 0.08f),
                        0.74f to Color.Transparent,
                    ),
                    center = Offset(size.width * 0.30f, size.height * 0.22f),
                    radius = size.maxDimension * 0.74f,
                ),
            )
        }
        // Drawn after the spotlight and before the Column, so the rays sit between the background
        // and the content.
        if (!reduced) TakeoverRays(RT.magenta)

        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.height(13.dp))
            // eyebrow
            Text(
                "\uD83D\uDC00 NEW RUNNER",
                color = RT.magenta,
                style = monoPx(12, tracking = 0.28f),
                modifier = Modifier.padding(horizontal = 18.dp),
            )
            Spacer(Modifier.height(13.dp))

            // Hero: magenta glow MCAP + ticker/badge + countdown
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(13.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // MCAP column, at least 150dp wide; the ticker column takes the rest.
                Column(Modifier.widthIn(min = 150.dp)) {
                    val mcapText = formatMcap(runner.mcapUsd ?: runner.mcap)
                    // This compares against the exact sentinel formatMcap returns for unusable
                    // input. If that string changes, this branch stops matching and the em dash
                    // gets the large glow style.
                    if (mcapText == "—") {
                        // No usable mcap: em-dash in a dim display font.
                        Box(Modifier.height(56.dp), contentAlignment = Alignment.CenterStart) {
                            Text(
                                mcapText,
                                style = displayPx(26, FontWeight.Bold),
                                color = RT.ashDim,
                            )
                        }
                    } else {
                        Text(
                            mcapText,
                            style = glowText(RT.magenta, 66, 44.dp).copy(
                                lineHeight = (66 * 0.85f).sp,
                                letterSpacing = (-0.04).em,
                            ),
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "MCAP",
                        color = RT.ash,
                        style = monoPx(12, tracking = 0.22f),
                    )
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Characters from U+2000 upward are dropped from the ticker.
                    val tickerText = "$" + runner.symbol.filter { it < '\u2000' }.uppercase()
                    // Size steps by ticker length.
                    val symbolStyle = display(
                        if (tickerText.length < 7) 26 else if (tickerText.length < 10) 20 else 16,
                        FontWeight.Bold,
                    ).copy(color = RT.ink)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The avatar receives the unfiltered symbol, not tickerText.
                        TokenAvatar(runner.symbol, size = 24, mint = runner.mint)
                        Text(
                            tickerText,
                            style = symbolStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                    CohortBadge(runner, fontSize = 10, hPad = 6.dp, vPad = 1.dp)
                    // call-close countdown
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            "CLOSES IN",
                            color = RT.ash,
                            style = monoPx(11, tracking = 0.14f),
                            modifier = Modifier.padding(bottom = 3.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        // This reads the same state the LaunchedEffect decrements, so it
                        // recomposes every second.
                        Text(
                            Fmt.countdown(secondsLeft),
                            style = displayPx(24, FontWeight.Bold)
                                .copy(color = RT.magenta),
                        )
                    }
                }
            }
            Spacer(Modifier.height(13.dp))

            // Live candle band between hairlines; without a mint the band is a
            // placeholder and the whole area is tappable instead.
            Box(
                Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .drawHairlines()
                    .then(
                        if (runner.mint.isNotBlank()) Modifier
                        else Modifier.clickable(onClick = onTap),
                    ),
            ) {
                // With a mint, LiveCandleBand handles onTap itself. This is why the outer Box adds
                // clickable only in the blank-mint case, so a tap is never handled twice.
                if (runner.mint.isNotBlank()) {
                    LiveCandleBand(
                        runner = runner,
                        modifier = Modifier.fillMaxSize(),
                        onClick = onTap,
                        reduced = reduced,
                    )
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("NO BARS YET", color = RT.ash, style = monoPx(12, tracking = 0.12f))
                    }
                }
            }
            Spacer(Modifier.height(13.dp))

            // form line
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Under six past runners the form is thin: neutral butter, not gain.
                val form = runner.form
                // A total of six or more is needed before cheesed counts and the median peak are
                // shown in gain colour. Zero or negative totals also fall into this branch.
                if (form.total < 6) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .border(BorderStroke(1.dp, RT.butter), RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text("THIN FORM", color = RT.butter, style = monoPx(11, tracking = 0.12f))
                    }
                    // A total of zero or below reads as "NO PAST RUNNERS" instead of a count.
                    val txt = if (form.total <= 0) "NO PAST RUNNERS · CAUTION"
                        else "${form.total} PAST RUNNERS · CAUTION"
                    Text(
                        txt,
                        color = RT.butter,
                        style = monoPx(11, tracking = 0.12f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    Text(
                        "${form.cheesed} OF ${form.total} CHEESED · MED PEAK +${form.medianPeakPct}%",
                        color = RT.gain,
                        style = monoPx(11, tracking = 0.12f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(13.dp))

            // SEND IT — big; flips to GRAB IT ANYWAY once the call has closed
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SendItButton(late = late, onClick = onSend, fontSize = 20)
                // Escape hatch
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clickable(onClick = onLetItGo),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("LET IT GO", color = RT.ash, style = monoPx(13, tracking = 0.2f))
                }
            }
        }
    }
}

/** The big send button — magenta, or cool-cyan grab-the-late-entry once the call has closed. */
@Composable
private fun SendItButton(late: Boolean, onClick: () -> Unit, height: Dp = 68.dp, fontSize: Int = 20) {
    val accent = if (late) RT.cyan else RT.magenta
    // The gradient endpoints are fixed pixels, not relative to the button size. Past x = 1000 px
    // the default clamp tile mode repeats the end colour.
    val brush = Brush.linearGradient(
        if (late) listOf(Color(0xFF5AD8F5), Color(0xFF12BEF0))
        else listOf(Color(0xFFFF6FA8), RT.magenta),
        start = Offset(0f, 0f),
        end = Offset(1000f, 180f),
    )
    val shape = RoundedCornerShape(12.dp)
    // The shadow comes before the clip so it is drawn outside the rounded shape. The clip comes
    // before background and clickable so both the gradient and the ripple follow the corners.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .shadow(18.dp, shape, ambientColor = accent, spotColor = accent)
            .clip(shape)
            .background(brush)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (late) "GRAB IT ANYWAY" else "SEND IT",
            style = display(fontSize, FontWeight.Bold)
                .copy(
                    color = if (late) Color(0xFF04212B) else Color(0xFF0B0508),
                    letterSpacing = 0.14.em,
                ),
        )
    }
}

/** Cohort pill: "MULTI-N" when the runner's pack is larger than one, else the breed badge. */
@Composable
private fun CohortBadge(
    runner: Runner,
    fontSize: Int = 8,
    hPad: Dp = 5.dp,
    vPad: Dp = 1.dp,
) {
    // A pack of one or less falls back to the breed badge. In that case fontSize and the padding
    // arguments are not used.
    if (runner.pack > 1) {
        Box(
            Modifier
                .clip(Radius.xs)
                .background(RT.violet.copy(alpha = 0.18f), Radius.xs)
                .border(BorderStroke(1.dp, RT.violet), Radius.xs)
                .padding(horizontal = hPad, vertical = vPad),
        ) {
            // The count shown is runner.pack exactly as given, with no cap.
            Text("MULTI-${runner.pack}", color = Color(0xFFC9A8FF), style = mono(fontSize, tracking = 0.10f))
        }
    } else {
        BreedBadge(runner.breed)
    }
}

/** Hairline rules along the top and bottom edges. */
private fun Modifier.drawHairlines(): Modifier = drawBehind {
    val rule = Color.White.copy(alpha = 0.18f)
    // The rule thickness is 1dp converted to pixels, so it scales with density.
    val edge = 1.dp.toPx()
    drawRect(rule, Offset(0f, 0f), Size(size.width, edge))
    // The bottom rule is offset by its own thickness so it stays inside the box bounds instead of
    // being drawn past the bottom edge.
    drawRect(rule, Offset(0f, size.height - edge), Size(size.width, edge))
}

/** Compact market cap: em dash when missing or not positive, whole dollars below 1K,
 *  otherwise K/M/B with one decimal under 10. A mantissa that rounds up to 1000 is
 *  re-snapped to the next tier instead of printing "$1000K". */
fun formatMcap(usd: Double?): String {
    // roundToInt throws on NaN, so NaN and infinities must be caught here. Zero and negative
    // values also map to the em dash that NewRunnerScreen checks for.
    if (usd == null || usd.isInfinite() || usd.isNaN() || usd <= 0.0) return "—"
    if (usd < 1000.0) return "$${usd.roundToInt()}"
    fun tier(u: Double) = when {
        u >= 1_000_000_000.0 -> 1_000_000_000.0 to "B"
        u >= 1_000_000.0 -> 1_000_000.0 to "M"
        else -> 1_000.0 to "K"
    }
    var (div, suffix) = tier(usd)
    val scaled = usd / div
    // Below 10 the value keeps one decimal, otherwise it is whole. For example, 4_560_000 gives
    // "4.6" and "$4.6M", and 12_345 gives "12" and "$12K".
    var m = if (scaled < 10.0) String.format("%.1f", scaled) else "${scaled.roundToInt()}"
    // Re-snap when rounding reaches 1000. For example, 999_950 is in the K tier, and 999.95 rounds
    // to "1000". tier(1_000_000) moves it to M, and 0.99995 prints as "1.0", giving "$1.0M". In
    // the B tier there is no higher tier, so tier() returns B again and the value is printed with
    // one decimal.
    if (m == "1000" || m == "1000.0") {
        val (nd, ns) = tier(div * 1000.0)
        suffix = ns
        m = String.format("%.1f", usd / nd)
    }
    return "$$m$suffix"
}
