package io.lanvira.sdk.webview

import android.webkit.JavascriptInterface

/**
 * Exposed to the wallet page as window.AndroidProxy; the page posts each reply as a JSON string.
 * Called on a WebView background thread, not the main thread.
 */
internal class LanviraJavascriptInterface(
    private val onWebViewMessageReceived: (String) -> Unit,
) {
    @JavascriptInterface
    fun postMessage(message: String) {
        onWebViewMessageReceived(message)
    }
}
