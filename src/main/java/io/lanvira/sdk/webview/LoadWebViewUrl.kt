/*
 * Loads the URL that the handler builds from caid into the given WebView.
 */
package io.lanvira.sdk.webview

import android.webkit.WebView

internal class LoadWebViewUrl(
    private val webView: WebView,
    private val handler: RealWebViewHandler,
    private val caid: String
) {
    operator fun invoke() {
        webView.loadUrl(handler.buildWebViewUrl(caid))
    }
}
