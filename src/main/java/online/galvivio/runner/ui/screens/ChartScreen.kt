/*
 * Renders a full-screen chart view for one runner: a title row with a racing or off-clock badge, a
 * WebView that shows a chart page, a row of stats and a send button. A countdown is seeded from
 * runner.secondsLeft and ticked down once a second inside the screen, and every racing versus
 * off-clock choice on the screen reads that one counter. chartUrl builds the page address from the
 * runner's fields and the optional ChartLevels. The WebView reloads only when that address
 * changes, which it tracks through the view's tag. Stat and mmss lay out and format the stats row.
 */
package online.galvivio.runner.ui.screens

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import java.net.URLEncoder

import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius

/**
 * Full-screen chart overlay: title row with the race state pill, the token chart in a
 * WebView, the race/signal stats, and the single SEND button pinned at the bottom.
 */
@Composable
fun ChartScreen(runner: Runner, onSend: () -> Unit, onClose: () -> Unit, levels: ChartLevels? = null) {
    // Seeded from the signal, ticked down locally — racing vs off-the-clock follows it live.
    var secondsLeft by remember(runner.id) { mutableIntStateOf(runner.secondsLeft) }
    // The effect is keyed on runner.id, so a new runner restarts both the counter and the loop.
    // When the seed is already zero or negative, the loop never runs. For example, a seed of 3
    // reaches 0 after about three seconds, and the screen then flips to off-clock.
    LaunchedEffect(runner.id) {
        while (secondsLeft > 0) { delay(1000); secondsLeft-- }
    }
    // Keyed on runner.id and levels, so the address is rebuilt only when one of them changes, not
    // on each countdown tick.
    val url = remember(runner.id, levels) { chartUrl(runner, levels) }
    // Used by the send button. The badge and stats branches test secondsLeft <= 0 directly, which
    // is the same condition.
    val off = secondsLeft <= 0

    Column(Modifier.fillMaxSize().background(RT.void)) {
        // Title row.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("$${runner.symbol.uppercase()}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.padding(horizontal = 5.dp))
                // listOfNotNull drops a null pairLabel or dexName, so the subtitle never shows
                // "null". With both null it reads just "3s".
                Text(
                    listOfNotNull(runner.pairLabel, "3s", runner.dexName).joinToString(" · "),
                    color = RT.ash, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp),
                )
            }
            // This block and the next have complementary conditions, so exactly one badge is shown
            // at any time.
            if (secondsLeft > 0) {
                Text(
                    "RACING", color = RT.magenta, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(RT.magenta.copy(alpha = 0.14f), Radius.sm).padding(horizontal = 6.dp, vertical = 3.dp),
                )
                Spacer(Modifier.width(8.dp))
            }
            if (secondsLeft <= 0) {
                Text(
                    "OFF CLOCK", color = RT.cyan, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.border(BorderStroke(1.dp, RT.cyan), Radius.sm).padding(horizontal = 6.dp, vertical = 3.dp),
                )
                Spacer(Modifier.width(8.dp))
            }
            TextButton(onClick = onClose) {
                Text("× CHART", color = if (secondsLeft <= 0) RT.cyan else RT.magenta, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Chart fills the remaining height.
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
            // The factory runs once per view and stores the loaded address in tag. update compares
            // the current url with that tag, so recompositions from the countdown ticks do not
            // reload the page; only a changed address calls loadUrl again.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        setBackgroundColor(Color(0xFF05090F).toArgb())
                        // Scripts and DOM storage are switched on for the loaded page. Zoom, wide
                        // viewport, overview mode, scroll bars and overscroll are all switched
                        // off, so the page stays fixed inside its box.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        settings.useWideViewPort = false
                        settings.loadWithOverviewMode = false
                        settings.setSupportZoom(false)
                        settings.builtInZoomControls = false
                        settings.mediaPlaybackRequiresUserGesture = true
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        // A plain WebViewClient keeps any navigation inside this WebView instead
                        // of passing it to another app.
                        webViewClient = WebViewClient()
                        tag = url
                        loadUrl(url)
                    }
                },
                update = { webView ->
                    if (webView.tag != url) { webView.tag = url; webView.loadUrl(url) }
                },
                // Tear the WebView fully down on release; failures are ignored.
                onRelease = { webView -> runCatching { webView.stopLoading(); webView.loadUrl("about:blank"); webView.destroy() } },
            )
        }

        // Native stats beneath the chart.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            val raceLabel = if (secondsLeft <= 0) "RACED IT" else "RACING"
            // A null racingN shows an em dash.
            val raceValue = runner.racingN?.toString() ?: "—"
            Stat(raceLabel, raceValue, RT.cyan)
            // removeSuffix strips " OLD" only when ageLabel ends with it; otherwise the label is
            // shown unchanged.
            if (secondsLeft <= 0) Stat("SIGNAL AGE", runner.ageLabel.removeSuffix(" OLD"), RT.cyan)
            else Stat("LEFT", mmss(secondsLeft), RT.magenta)
            // Only the first gate name is shown. A null or empty list shows an em dash.
            Stat("FIRED BY", runner.gateNames?.firstOrNull() ?: "—", RT.butter)
        }

        // The one send surface.
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            // off picks the label and both button colours together, so they always switch at the
            // same moment.
            PrimaryButton(
                if (off) "GRAB IT ANYWAY" else "SEND IT — IN THE RACE",
                Modifier.fillMaxWidth(),
                if (off) Color(0xFF12BEF0) else RT.magenta,
                Color(if (off) 0xFF5AD8F5 else 0xFFFF6FA8),
                onClick = onSend,
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun Stat(label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(label, color = RT.ash, fontSize = 11.sp, modifier = Modifier.padding(end = 6.dp, bottom = 2.dp))
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Negative input is clamped to zero, so the result never goes below "0:00". For example, 125
 * seconds becomes "2:05".
 */
private fun mmss(s: Int): String {
    val c = s.coerceAtLeast(0); return "%d:%02d".format(c / 60, c % 60)
}

/**
 * Form encoding, so a space becomes "+" and not "%20".
 */
private fun chartUrlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")

/**
 * Full-token chart URL. When [levels] is non-null and its entry price is a positive finite
 * number, the entry and cheese levels (and the floor level, when known) are passed along;
 * otherwise the plain chart is rendered.
 */
fun chartUrl(runner: Runner, levels: ChartLevels? = null): String {
    val sb = StringBuilder("https://charts.example/runner_chart.html?mint=")
        .append(chartUrlEnc(runner.mint))
        .append("&chain=").append(chartUrlEnc(runner.chain.ifBlank { "solana" }))
        .append("&symbol=").append(chartUrlEnc(runner.symbol))
    // The time window is always two hours, whatever the runner.
    sb.append("&hours=2")
    // The fired_at and breach_at parameters are appended only when the matching field is non-null.
    runner.firedAt?.let { sb.append("&fired_at=").append(chartUrlEnc(it)) }
    runner.breachAt?.let { sb.append("&breach_at=").append(chartUrlEnc(it)) }
    // A NaN, infinite, zero or negative entry price skips the whole levels block, floor included.
    // For example, an entryUsd of 0.0 yields the plain chart.
    if (levels != null && !levels.entryUsd.isInfinite() && !levels.entryUsd.isNaN() && levels.entryUsd > 0.0) {
        // The number goes through StringBuilder.append(Double) without encoding, so a small price
        // such as 0.00012 appears as 1.2E-4.
        sb.append("&entry=").append(levels.entryUsd)
            .append("&entry_label=").append(chartUrlEnc(levels.entryLabel))
            .append("&cheese_pct=").append(levels.cheesePct)
            .append("&cheese_label=").append(chartUrlEnc(levels.cheeseLabel))
        // The floor level only when one is set.
        levels.floorPct?.let {
            // floor_label is sent only alongside floor_pct, never on its own.
            sb.append("&floor_pct=").append(it)
                .append("&floor_label=").append(chartUrlEnc(levels.floorLabel))
        }
    }
    return sb.toString()
}
