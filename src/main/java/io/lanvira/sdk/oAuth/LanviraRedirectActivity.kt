package io.lanvira.sdk.oAuth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.oAuth.OAuthDataManager

// This class is used to handle OAuth redirects. The redirect carries a lanvira_oauth_code query parameter.
// It completes the OAuth flow by sending a success or failure result to OAuthDataManager.
class LanviraRedirectActivity : ComponentActivity() {
    
    /**
     * Registered unconditionally in onCreate, before any early return, because AndroidX requires
     * result callbacks to be registered before the activity is started.
     */
    private lateinit var customTabLauncher: ActivityResultLauncher<Intent>
    private var webView: WebView? = null
    /**
     * Set once by completeOAuthFlow and never reset. It guards against reporting a result twice
     * from the tab callback, onNewIntent, the WebView or onDestroy.
     */
    private var isOAuthCompleted = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Register for Chrome Custom Tab result - handles user cancellation
        customTabLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // When this callback is called, the Chrome tab has definitely closed
            // If OAuth wasn't completed, it means user cancelled
            window.decorView.post {
                // Posting runs this check after the current main-thread work, giving a redirect
                // delivered through onNewIntent a chance to mark completion first. isFinishing
                // skips it once finish() has been called.
                if (!isOAuthCompleted && !isFinishing) {
                    Log.d("LanviraRedirectActivity", "Chrome tab closed by user without completing OAuth")
                    completeOAuthFlow(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
                }
            }
        }
        
        val oauthUrl = intent.getStringExtra("url")
        if (oauthUrl == null) {
            completeOAuthFlow(Result.failure(AuthenticationException("OAuth URL not provided")))
            return
        }
        
        // Set by RealOAuthHandler for Telegram only; a missing extra means Custom Tab.
        val useWebView = intent.getBooleanExtra("useWebView", false)
        
        if (useWebView) {
            launchWebView(oauthUrl)
        } else {
            launchCustomTab(oauthUrl)
        }
    }
    
    // Receives the OAuth redirect deep link and completes the flow with its URI
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        
        // An intent without data is ignored and leaves the flow open. The whole callback URI, not
        // just the code, is handed on.
        val oauthCallbackUri = intent.data
        if (oauthCallbackUri != null) {
            Log.d("LanviraRedirectActivity", "Received OAuth redirect: $oauthCallbackUri")
            completeOAuthFlow(Result.success(oauthCallbackUri.toString()))
        }
    }
    
    override fun onResume() {
        super.onResume()
        // WebView lifecycle handling
        webView?.let {
            it.onResume()
            // resumeTimers applies to every WebView in the process, not only this one.
            it.resumeTimers()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // WebView lifecycle handling
        webView?.onPause()
    }
    
    override fun onDestroy() {
        
        // If OAuth wasn't completed while a WebView was in use, treat it as cancelled
        if (!isOAuthCompleted && webView != null) {
            completeOAuthFlow(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
        }
        
        // Clean up WebView
        webView?.destroy()
        webView = null
        
        super.onDestroy()
    }
    
    // completing the callback side of the OAuth flow i.e sending a success/failure result (user closed window) to OAuthDataManager, once only
    private fun completeOAuthFlow(result: Result<String>) {
        // The first result wins; later calls are ignored, so finish() runs at most once from here.
        if (!isOAuthCompleted) {
            isOAuthCompleted = true
            OAuthDataManager.handleCustomTabResult(result)
            finish()
        }
    }
    
    private fun launchCustomTab(oauthUrl: String) {
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            
            // Create launch intent
            val launchIntent = customTabsIntent.intent.apply {
                data = Uri.parse(oauthUrl)
            }
            
            // Launch Chrome Custom Tab
            customTabLauncher.launch(launchIntent)
            
            Log.d("LanviraRedirectActivity", "Chrome Custom Tab launched with registerForActivityResult")
        } catch (e: Exception) {
            Log.e("LanviraRedirectActivity", "Failed to launch Chrome Custom Tab", e)
            // Launch failures, such as no activity able to handle the intent, are reported as a
            // failed flow instead of leaving the caller waiting.
            completeOAuthFlow(Result.failure(e))
        }
    }
    
    private fun launchWebView(oauthUrl: String) {
        try {
            val view = WebView(this)
            // Assigned before setup so that onPause, onResume and onDestroy apply to it even if
            // loading fails later.
            webView = view
            view.apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                }
                
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Returning true stops the WebView from loading the URL itself.
                        return handleWebViewUrl(request.url)
                    }
                }
            }
            
            setContentView(view)
            
            // Load OAuth URL
            view.loadUrl(oauthUrl)
        } catch (e: Exception) {
            completeOAuthFlow(Result.failure(e))
        }
    }
    
    private fun handleWebViewUrl(url: Uri): Boolean {
        // The scheme is lowercased so "HTTPS" matches. A URL with no scheme is left to the
        // WebView.
        val scheme = url.scheme?.lowercase() ?: return false
        
        return when {
            // Handle HTTP/HTTPS URLs within WebView
            scheme == "http" || scheme == "https" -> {
                // Let WebView handle standard web URLs
                false
            }
            
            // Handle deep link schemes for external app redirection
            scheme == "tg" || scheme == "tgapp" -> {
                // Launch Telegram app for deep links
                try {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // Don't complete OAuth flow yet - wait for OAuth callback
                    true
                } catch (e: Exception) {
                    // Returns true even when no app handles the link, so the WebView never tries
                    // to load a tg: URL.
                    true
                }
            }
            
            // Handle OAuth callback URLs that might come back through the WebView
            else -> {
                // Check if this is an OAuth callback URL
                if (url.isHierarchical && url.getQueryParameter("lanvira_oauth_code") != null) {
                    // Any other scheme without lanvira_oauth_code is dropped silently and the flow
                    // stays open.
                    completeOAuthFlow(Result.success(url.toString()))
                }
                // Prevent the WebView from loading this URL
                true
            }
        }
    }
}
