package io.lanvira.sdk.oAuth

import android.content.Context
import android.content.Intent

import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.OAuthProvider

import me.tatarka.inject.annotations.Inject

// Android implementation of OAuthHandler
// Responsibilities:
// 1. Launches LanviraRedirectActivity to handle OAuth redirects
// 2. Passes OAuth URL and provider type to the redirect activity
// 3. Browser redirect is handled by LanviraRedirectActivity
@Inject
class RealOAuthHandler(
    private val context: Context,
) : OAuthHandler {

    // Launches LanviraRedirectActivity, which opens the OAuth URL in a Custom Tab or, for Telegram, a WebView
    override fun launchAuthFlow(authUrl: String, provider: OAuthProvider) {
        val intent = Intent(context, LanviraRedirectActivity::class.java).apply {
            // Required when context is not an Activity, such as the application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("url", authUrl)
            // Only Telegram uses the WebView; every other provider opens a Custom Tab.
            putExtra("useWebView", provider == OAuthProvider.Telegram)
        }
        context.startActivity(intent)
    }
}
