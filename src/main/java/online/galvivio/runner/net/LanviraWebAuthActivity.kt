/*
 * Shows a full-screen WebView on one of three pages of the same sign-in site, chosen by the two
 * boolean extras, and hands back a token when the page calls the "RunnerLanvira" bridge object.
 * The caller builds the launch Intent with intent(). onCreate picks the mode, sets up the WebView,
 * registers the bridge and loads the page. Either bridge method goes through finishOk, which sets
 * the result and closes the activity on the UI thread.
 */
package online.galvivio.runner.net

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity

/**
 * Lanvira sign-in via an in-app WebView loading runner_auth.html, which calls
 * back through the "RunnerLanvira" JavaScript interface.
 *
 * Input  : EXTRA_ARM / EXTRA_EXPORT (page mode)
 * Output : RESULT_OK with EXTRA_TOKEN (token), EXTRA_SUB (user id),
 *          EXTRA_ARMED (whether the page reported onArmed)
 */
class LanviraWebAuthActivity : ComponentActivity() {
    companion object {
        const val EXTRA_ARM = "arm"
        const val EXTRA_EXPORT = "export"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_SUB = "sub"
        const val EXTRA_ARMED = "armed"
        const val REQ = 7101
        const val AUTH_URL =
            "https://auth.example/runner_auth.html?webview=1"
        const val ARM_URL =
            "https://auth.example/runner_auth.html?arm=1&webview=1"
        const val EXPORT_URL =
            "https://auth.example/runner_auth.html?export=1&webview=1"

        /**
         * Both flags default to false, which loads the plain sign-in page. If both are true, the
         * export page wins, because onCreate checks export first.
         */
        fun intent(context: Context, arm: Boolean = false, export: Boolean = false): Intent =
            Intent(context, LanviraWebAuthActivity::class.java)
                .putExtra(EXTRA_ARM, arm)
                .putExtra(EXTRA_EXPORT, export)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arm = intent.getBooleanExtra(EXTRA_ARM, false)
        val export = intent.getBooleanExtra(EXTRA_EXPORT, false)
        if (export) {
            // Keep the export screen out of screenshots and recents.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        val web = WebView(this)
        val container = FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(container)

        // Cookies, including third-party cookies for this WebView, are accepted before the page
        // loads.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.databaseEnabled = true
        web.webChromeClient = WebChromeClient()
        web.webViewClient = WebViewClient()
        // Only methods marked @JavascriptInterface are callable from the page, through the
        // "RunnerLanvira" object.
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun onToken(token: String, sub: String) = finishOk(token, sub, false)

            @JavascriptInterface
            fun onArmed(token: String, sub: String) = finishOk(token, sub, true)
        }, "RunnerLanvira")

        // The mode is chosen in this order: export, then arm, then plain sign-in. For example,
        // export=false and arm=true gives ARM_URL.
        web.loadUrl(if (export) EXPORT_URL else if (arm) ARM_URL else AUTH_URL)
    }

    /**
     * A blank token is ignored and the activity stays open. The sub value is passed on unchecked
     * and may be empty. The armed flag only records which bridge method fired.
     */
    private fun finishOk(token: String, sub: String, armed: Boolean) {
        if (token.isBlank()) return
        // Methods marked @JavascriptInterface are called on a WebView background thread, not the
        // main thread. The result and finish() are therefore posted to the UI thread.
        runOnUiThread {
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra(EXTRA_TOKEN, token)
                    .putExtra(EXTRA_SUB, sub)
                    .putExtra(EXTRA_ARMED, armed)
            )
            finish()
        }
    }
}
