package online.galvivio.runner.net

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Device token lifecycle for push messages.
 *
 * Flow: onNewToken / refresh → store locally → register IF we have a token
 * AND a Lanvira bearer (sign-in). Registration failure is non-fatal — the
 * sent flag stays false, so a later call retries.
 */
object PushRegistry {
    private const val TAG = "PushRegistry"
    private const val PREFS = "runner_push"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_SENT = "fcm_token_sent"

    /** The most recent FCM token this install has seen (null until one is received). */
    fun cachedToken(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    /** Pull the current token and hand it to onToken. */
    fun refresh(ctx: Context) {
        try {
            // The try only catches synchronous throws; a failed token task has no listener and
            // simply never calls onToken.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { onToken(ctx, it) }
        } catch (t: Throwable) {
            // Log and move on; a push failure must not crash the caller.
            Log.w(TAG, "token fetch failed: ${t.message}")
        }
    }

    fun onToken(ctx: Context, token: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // On the first token the stored value is null, so this counts as a change.
        val changed = sp.getString(KEY_TOKEN, null) != token
        sp.edit().putString(KEY_TOKEN, token).apply()
        // The sent flag is cleared only for a new token, so the same token delivered again is not
        // re-registered.
        if (changed) sp.edit().putBoolean(KEY_SENT, false).apply()
        Log.i("RunnerFcm", "token received")
        registerIfNeeded(ctx)
    }

    /** Register the cached token with the server when we can (token + bearer). */
    fun registerIfNeeded(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = sp.getString(KEY_TOKEN, null) ?: return
        if (sp.getBoolean(KEY_SENT, false)) return // already registered for this token
        if (!ButterApi.hasLanviraToken()) return     // no sign-in yet
        // Each call that passes the checks starts its own thread.
        thread(name = "push-register") {
            try {
                ButterApi.postJson(
                    "/api/v1/account/devices",
                    JSONObject()
                        .put("platform", "android")
                        .put("token", token)
                        .put("app_version", "0.7.11-run"),
                )
                // The flag is set only after postJson returns without throwing.
                sp.edit().putBoolean(KEY_SENT, true).apply()
                Log.i(TAG, "device registered")
            } catch (t: Throwable) {
                // A 404 is logged at info level but, like any failure, leaves the flag false.
                if (t is ApiException && t.code == 404) {
                    Log.i(TAG, "device endpoint not live yet (404) — will retry next launch")
                } else {
                    // the sent flag stays false, so a later call retries
                    Log.w(TAG, "device register failed: ${t.message}")
                }
            }
        }
    }
}
