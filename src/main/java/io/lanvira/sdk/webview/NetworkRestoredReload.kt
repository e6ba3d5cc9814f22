/*
 * Replaces an existing WebView after the network returns: it clears readiness, builds and stores a
 * new WebView on the main thread, then loads its URL.
 */
package io.lanvira.sdk.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NetworkRestoredReload(
    private val handler: RealWebViewHandler,
) {

    suspend operator fun invoke(newDestination: Unit) {
        val webView = handler.webView
        if (webView == null) {
            handler.printInternalLog(
                "Network restored but webview not yet needed, skipping reload.",
            )
            return
        }
        handler.printLog("Network restored, resetting webview.")
        handler.webViewState.setReady(false)
        // Main.immediate skips a dispatch when the caller is already on the main thread.
        val newWebView = withContext(Dispatchers.Main.immediate) {
            handler.createAndConfigureWebView().also { handler.webView = it }
        }
        handler.loadWebViewUrl(newWebView)
    }
}
