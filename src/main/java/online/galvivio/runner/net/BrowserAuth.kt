/*
 * Opens a URL through a Custom Tab and, if launching throws, through the first listed browser
 * package that resolves, then through a plain view intent, reporting whether a launch was started;
 * the provider check is separate and openUrl does not consult it.
 */
package online.galvivio.runner.net

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

/**
 * Open a URL in a Custom Tab. If that fails, try the known browser packages
 * in order, then fall back to a plain ACTION_VIEW intent.
 */
object BrowserAuth {
    /**
     * Order is priority: the loop below stops at the first package that resolves.
     */
    private val CHROME_PACKAGES = listOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev",
        "com.google.android.apps.chrome", "com.brave.browser",
        "org.mozilla.firefox", "com.microsoft.emmx",
        "com.mi.globalbrowser", "com.android.browser",
        "com.sec.android.app.sbrowser", "com.huawei.browser", "com.opera.browser",
    )

    fun hasCustomTabsProvider(context: Context): Boolean {
        // True when any installed app exports a Custom Tabs service for this action.
        val intent = Intent("android.support.customtabs.action.CustomTabsService")
        return context.packageManager
            .queryIntentServices(intent, PackageManager.MATCH_ALL)
            .isNotEmpty()
    }

    fun openUrl(context: Context, url: String): Boolean {
        val uri = Uri.parse(url)

        return try {
            val tabs = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            tabs.launchUrl(context, uri)
            true
        } catch (_: Throwable) {
            // Reached only when building or launching the Custom Tab threw.
            for (pkg in CHROME_PACKAGES) {
                val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)
                if (intent.resolveActivity(context.packageManager) != null) {
                    // The first resolving package decides the result; if its launch fails, no
                    // later package or the plain intent is tried.
                    return try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent); true
                    } catch (_: ActivityNotFoundException) { false }
                }
            }
            // Only when no listed package resolves, letting the system pick any handler.
            try {
                val fb = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fb); true
            } catch (_: ActivityNotFoundException) { false }
        }
    }
}
