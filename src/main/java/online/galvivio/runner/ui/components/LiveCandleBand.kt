package online.galvivio.runner.ui.components

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URLEncoder
import java.util.Locale
import online.galvivio.runner.data.Runner

/**
 * Embeds the host's runner_chart.html page in a WebView and forwards taps to [onClick].
 *
 * The page itself draws the chart; no JavaScript is injected and there is no native↔JS bridge.
 *   - `reduced` is passed to the page as `reduced=1`.
 *   - `scale` is passed to the page as `k` whenever it differs from 1.0.
 */
@Composable
fun LiveCandleBand(
    runner: Runner,
    // Sizes the screen layer; the WebView stretches to fill that box.
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    mode: String = "band",       // runner_chart.html `mode`
    reduced: Boolean = false,    // `reduced=1` when true
    scale: Float = 1.31f,        // k — sent only when it differs from 1.0
) {
    // Stable URL so recomposition doesn't reload the page; rebuilt only when one of these keys changes.
    val url = remember(runner.id, mode, reduced, scale, runner.breachAt) { bandUrl(runner, mode, reduced, scale) }

    // Children stack in order, so the clickable Box declared after the WebView sits on top and
    // receives the taps.
    Box(modifier) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // Fill the screen layer; all preview layout lives inside runner_chart.html.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)   // page background shows through
                    settings.javaScriptEnabled = true                        // runner_chart.html is a JS app
                    // Lets the page use localStorage and sessionStorage.
                    settings.domStorageEnabled = true
                    // Normal HTTP caching — the band needs live data, not a snapshot.
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    // No scroll, no zoom — the canvas must fill, not scroll.
                    settings.setSupportZoom(false)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    overScrollMode = WebView.OVER_SCROLL_NEVER
                    // Consume all touch events so the page never pans, flings or zooms.
                    // Taps are handled by the clickable overlay Box below.
                    setOnTouchListener { _, _ -> true }
                    // With a client set, navigations stay inside this WebView instead of opening
                    // an external browser.
                    webViewClient = WebViewClient()                            // load in-app, never bounce out
                    tag = url
                    loadUrl(url)
                }
            },
            update = { wv ->
                // Reload only when the remembered URL has actually changed.
                if (wv.tag != url) {
                    wv.tag = url
                    wv.loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { wv ->
                // Tear the WebView down when it leaves composition
                try {
                    wv.stopLoading()
                    // Replacing the page with a blank one ends the chart's running scripts before
                    // destroy. After destroy the WebView must not be used again.
                    wv.loadUrl("about:blank")
                    wv.destroy()
                } catch (_: Throwable) { }
            },
        )
        // The tap target = the canvas box itself
        Box(
            Modifier
                .fillMaxSize()
                .clickable(onClick = onClick),
        )
    }
}

// URL-encode a query value (chain/symbol/mint — `+` would otherwise decode to a space on the server)
private fun bandUrlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
/**
 * Builds the chart page URL for [runner].
 * `fired_at` and `breach_at` are only added when the runner has them.
 */
private fun bandUrl(runner: Runner, mode: String = "band", reduced: Boolean = false, scale: Float = 1f): String = buildString {
    append("https://charts.example/runner_chart.html")
    append("?mode="); append(bandUrlEnc(mode))
    append("&mint="); append(bandUrlEnc(runner.mint))
    // geometry params — only emitted when they deviate from the full-native defaults
    if (reduced) append("&reduced=1")
    // Formats with two decimals, so the default scale 1.31f adds "&k=1.31"; a scale of exactly 1f
    // adds no k at all.
    if (scale != 1f) append("&k=").also { append("%.2f".format(Locale.US, scale)) }
    // A blank chain falls back to solana.
    append("&chain="); append(bandUrlEnc(runner.chain.ifBlank { "solana" }))
    append("&symbol="); append(bandUrlEnc(runner.symbol))
    // The window is always 0.25 hours (a quarter hour), whatever the mode.
    append("&hours=0.25")
    // A null firedAt or breachAt drops that parameter. breachAt is a remember key and firedAt is
    // not, so a change to firedAt alone does not rebuild the URL.
    runner.firedAt?.let { append("&fired_at="); append(bandUrlEnc(it)) }
    runner.breachAt?.let { append("&breach_at="); append(bandUrlEnc(it)) }
}
