package online.galvivio.runner.ui.components

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URLEncoder

/**
 * The runner_chart.html page in "stack" mode: the price pane with its holders pane under it,
 * marked with the cheese, floor and tail levels from the entry price [breached]. [maxH] is the
 * price pane's height and [holdersH] the holders pane's, in dp.
 */
@Composable
fun LwcStack(
    mint: String,
    chain: String,
    symbol: String,
    fillMs: Long?,
    sellPct: Int?,
    floorPct: Int?,
    keepPct: Int?,
    takeProfitUsd: Long,
    rugged: Boolean = false,
    fired: Long?,
    pitOff: Boolean = false,
    breached: Double?,
    maxH: Int = 220,
    holdersH: Int = 64,
) {
    val url = remember(mint, sellPct, floorPct, keepPct, fillMs, fired, breached, rugged, pitOff, takeProfitUsd, holdersH) {
        buildString {
            append("https://charts.example/runner_chart.html?mode=stack")
            append("&mint="); append(stackEnc(mint))
            append("&chain="); append(stackEnc(chain.ifBlank { "solana" }))
            append("&symbol="); append(stackEnc(symbol))
            append("&hours=2")
            fired?.let { append("&fired_ms=$it") }
            fillMs?.let { append("&fill_ms=$it") }
            // The levels need a positive entry to be drawn from.
            breached?.takeIf { it > 0.0 }?.let { entry ->
                append("&entry=$entry")
                sellPct?.let { append("&cheese_pct=$it") }
                floorPct?.let { append("&floor_pct=$it") }
                keepPct?.let { append("&keep_pct=$it") }
            }
            if (takeProfitUsd > 0L) append("&tp_usd=$takeProfitUsd")
            if (rugged) append("&rugged=1")
            if (pitOff) append("&pit=0")
            append("&holders_h=$holdersH")
        }
    }
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.setSupportZoom(false)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                webViewClient = WebViewClient()
                tag = url
                loadUrl(url)
            }
        },
        // A changed level reloads the page with the new marks.
        update = { wv -> if (wv.tag != url) { wv.tag = url; wv.loadUrl(url) } },
        modifier = Modifier.fillMaxWidth().height((maxH + holdersH).dp),
        onRelease = { wv -> runCatching { wv.stopLoading(); wv.loadUrl("about:blank"); wv.destroy() } },
    )
}

private fun stackEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
