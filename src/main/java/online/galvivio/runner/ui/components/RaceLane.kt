package online.galvivio.runner.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Run
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx
import online.galvivio.runner.ui.theme.outerGlow

/**
 * Compact running race row for one live [Run].
 *
 * Top: ticker + cheese goal on the left, unrealized PnL on the right.
 * Middle: a horizontal track showing the rat's progress toward the cheese,
 *         with the floor wall on the left and the cheese on the right.
 * Bottom: 100 − progress as a terse caps-mono hint (`47% TO CHEESE`).
 *
 * The whole lane is clickable via [onTap]; the BAIL button on the right
 * calls [onBail].
 */
@Composable
fun RaceLane(
    run: Run,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
    onBail: () -> Unit,
) {
    // Color the PnL by sign but fall back to a neutral token when the PnL
    // is unknown or there is no ledger entry yet.
    val pnlColor = when {
        // The NaN check must come first. NaN >= 0.0 is false, so without it an unknown PnL would
        // fall through to blood.
        run.pnlPct.isNaN() || !run.hasLedgerEntry -> RT.ashDim
        run.pnlPct >= 0.0 -> RT.gain
        else -> RT.blood
    }
    // A change in target slides the dot over 400ms instead of jumping.
    val progress = animateFloatAsState(
        targetValue = run.progressToCheese,
        animationSpec = tween(400, easing = Ease.Standard),
        label = "raceProgress",
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.lg)
            .background(RT.pit, Radius.lg)
            .border(BorderStroke(1.dp, RT.rail), Radius.lg)
            .clickable(onClick = onTap)
            .padding(horizontal = 11.dp, vertical = 10.dp),
    ) {
        // Top row: ticker / cheese goal | PnL / pct
        Row(verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(symbol = run.symbol, size = 24, mint = run.mint)
            Spacer(Modifier.width(7.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "$" + run.symbol,
                    color = RT.ink,
                    style = displayPx(13, FontWeight.Bold),
                )
                Label(
                    text = "${run.cheeseLabelEff} +${run.cheesePctEff}%",
                    size = 8,
                    tracking = 0.1f,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = Fmt.usdSigned(run.unrealizedUsd),
                    color = pnlColor,
                    style = displayPx(14, FontWeight.Bold),
                )
                Text(
                    text = if (run.hasLedgerEntry && !run.pnlPct.isNaN()) {
                        Fmt.pct(run.pnlPct)
                    } else {
                        // No ledger entry yet — show a neutral placeholder.
                        "—"
                    },
                    color = RT.ashDim,
                    style = monoPx(8, tracking = 0.04f),
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // Progress track: floor wall + cheese label + rat dot.
        //
        // The cheese on the right stays INSIDE the track (24dp wide). The
        // dot travels the span left of it (track width − cheese width).
        var trackWidthPx by remember { mutableIntStateOf(0) }
        val density = LocalDensity.current
        val dotSize = 24.dp
        val cheeseW = 24.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(Radius.sm)
                .background(Color.White.copy(alpha = 0.02f), Radius.sm)
                .onSizeChanged { trackWidthPx = it.width },
        ) {
            // Faint ruler — ticks every 13dp.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Starting at 13dp rather than 0 leaves no tick on the left edge, where the floor
                // wall sits. Ticks stop before the right edge.
                var x = 13.dp.toPx()
                while (x < size.width) {
                    drawLine(
                        color = Color(0xFF93A9C4).copy(alpha = 0.14f),
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                    x += 13.dp.toPx()
                }
            }
            // Floor wall on the left.
            if (run.floor.pct != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(4.dp)
                        .fillMaxHeight()
                        .background(
                            Brush.verticalGradient(
                                listOf(RT.blood, RT.blood.copy(alpha = 0.3f)),
                            ),
                        ),
                )
            }
            // Cheese pill on the right — non-moving.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(cheeseW)
                    .fillMaxHeight()
                    .background(RT.gain.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                Text("🧀", style = monoPx(11))
            }
            // Rat dot — offset is interpolated between 0 and
            // available = (trackWidth − cheeseW).
            val available = (with(density) { trackWidthPx.toDp() } - cheeseW).coerceAtLeast(0.dp)
            // Progress is on a 0–100 scale, so it is clamped and divided by 100. For example, 47
            // becomes 0.47, and on a 300dp track the dot shifts 276dp × 0.47 ≈ 129.7dp. Values
            // outside 0–100 pin the dot to either end.
            val fraction = progress.value.coerceIn(0f, 100f) / 100f
            // Because dotSize equals cheeseW, at 100% the dot covers the cheese pill exactly. It
            // is declared later, so it draws on top.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = available * fraction)
                    .size(dotSize)
                    .outerGlow(pnlColor, 14.dp, 12.dp, 0.9f)
                    .clip(CircleShape)
                    .background(RT.pit2, CircleShape)
                    .border(BorderStroke(2.dp, pnlColor), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("🐀", style = monoPx(11))
            }
        }

        Spacer(Modifier.height(8.dp))

        // Bottom: entry → cheese MCAP hint, distance to cheese, bail button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Copying into locals lets the null checks below smart-cast to non-null for Fmt.usd.
            val entryMcapUsd = run.entryMcapUsd
            val cheeseMcapUsd = run.cheeseMcapUsd
            val mcapHint = when {
                // Both values show "entry → cheese". Entry alone shows just entry. A cheese value
                // without an entry shows nothing. The trailing " · " separates the hint from the
                // distance text.
                entryMcapUsd != null && cheeseMcapUsd != null ->
                    "${Fmt.usd(entryMcapUsd)} → ${Fmt.usd(cheeseMcapUsd)} · "
                entryMcapUsd != null ->
                    "${Fmt.usd(entryMcapUsd)} · "
                else -> ""
            }
            Text(
                text = "$mcapHint${(100 - progress.value.coerceIn(0f, 100f)).toInt()}% TO CHEESE",
                color = RT.ash,
                maxLines = 1,
                style = monoPx(7, tracking = 0.1f),
            )
            Spacer(Modifier.weight(1f))
            BailPill(onClick = { onBail() })
        }
    }
}
