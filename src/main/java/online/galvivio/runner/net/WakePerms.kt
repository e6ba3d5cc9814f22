package online.galvivio.runner.net

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Checks the permissions the app needs to show itself over the lockscreen:
 * notifications, MIUI's lockscreen appops, and full-screen intents.
 *
 * Reflection and settings-launch failures are caught rather than crashing
 * the app.
 */
object WakePerms {

    private const val TAG = "WakePerms"
    private const val PREFS = "runner_wake"
    private const val K_SELF = "miui_self_confirmed"
    private const val K_DISMISSED_SIG = "dismissed_sig"
    private const val K_LAST_SIG = "last_sig"

    /** MIUI's "show on lock screen" appop. It is NOT public API. */
    private const val OP_SHOW_WHEN_LOCKED = 10020
    /** MIUI's background activity start appop. */
    private const val OP_BACKGROUND_START_ACTIVITY = 10021

    /** Manufacturer check, with the MIUI version property as a fallback. */
    fun isMiui(): Boolean =
        Build.MANUFACTURER.lowercase().let { it.contains("xiaomi") || it.contains("redmi") || it.contains("poco") }
            || sysProp("ro.miui.ui.version.name").isNotBlank()

    /**
     * SystemProperties is a hidden class, so it is reached by reflection; any failure reads as an
     * empty value and the manufacturer check alone decides.
     */
    private fun sysProp(key: String): String = try {
        val c = Class.forName("android.os.SystemProperties")
        (c.getMethod("get", String::class.java).invoke(null, key) as? String) ?: ""
    } catch (t: Throwable) { "" }

    /** Notifications: POST_NOTIFICATIONS on 33+, then the master switch — a user can turn it off under a granted permission. */
    fun notificationsOn(ctx: Context): Boolean {
        // Below API 33 there is no runtime notification permission, so only the master switch
        // counts.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /**
     * Reads a MIUI appop through reflection on `checkOpNoThrow`.
     * Returns null when the op cannot be read.
     */
    private fun miuiOp(ctx: Context, op: Int): Int? = try {
        val aom = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // The int-op overload of checkOpNoThrow is used through reflection; a null or non-Int
        // result also lands in the catch and reads as null.
        AppOpsManager::class.java
            .getMethod("checkOpNoThrow", Int::class.java, Int::class.java, String::class.java)
            .invoke(aom, op, android.os.Process.myUid(), ctx.packageName) as Int
    } catch (t: Throwable) {
        Log.w(TAG, "miui op $op unreadable: ${t.javaClass.simpleName} ${t.message}")
        null
    }

    fun miuiLockVerdict(ctx: Context): Verdict {
        val show = miuiOp(ctx, OP_SHOW_WHEN_LOCKED)
        val bg = miuiOp(ctx, OP_BACKGROUND_START_ACTIVITY)
        // If either op is unreadable, both readings are discarded. The user's confirmation is
        // consulted only here and never overrides readable ops.
        if (show == null || bg == null) {
            // The ops can't be read, so rely on the user's own confirmation if given.
            return if (prefs(ctx).getBoolean(K_SELF, false)) Verdict.SELF_ON else Verdict.UNREADABLE
        }
        Log.i(TAG, "miui ops show_when_locked=$show background_start=$bg (0=allowed)")
        // Both ops must be allowed (mode 0).
        return if (show == 0 && bg == 0) Verdict.ON else Verdict.OFF
    }

    /** Full-screen intent permission. */
    fun fullScreenVerdict(ctx: Context): Verdict =
        if (PitWake.canUseFullScreen(ctx)) Verdict.ON else Verdict.OFF

    /**
     * Snapshot of the lockscreen-related permissions.
     *
     * The notifications step is listed only while notifications are off,
     * unless [keepNotifs] asks to keep it.
     */
    fun detect(ctx: Context, keepNotifs: Boolean = false): State {
        val miui = isMiui()
        val steps = mutableListOf<Step>()
        val verdict = HashMap<Step, Verdict>()
        // The notification verdict is always computed, even when the step is then left out of the
        // list.
        val nv = if (notificationsOn(ctx)) Verdict.ON else Verdict.OFF
        // Steps are added in a fixed order, NOTIFS, MIUI_LOCK, FULL_SCREEN. That order decides
        // which step is live and how the sig string reads.
        if (nv == Verdict.OFF || keepNotifs) { steps += Step.NOTIFS; verdict[Step.NOTIFS] = nv }
        if (miui) { steps += Step.MIUI_LOCK; verdict[Step.MIUI_LOCK] = miuiLockVerdict(ctx) }
        if (Build.VERSION.SDK_INT >= 34) {
            steps += Step.FULL_SCREEN; verdict[Step.FULL_SCREEN] = fullScreenVerdict(ctx)
        }
        val st = State(steps, verdict, miui)
        Log.i(TAG, "detect: ${verdict} left=${st.left}")
        return st
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, 0)

    /**
     * Whether to show the setup prompt: only while steps remain, and not
     * again for a set of missing steps the user already dismissed.
     */
    fun shouldPresent(ctx: Context, st: State): Boolean {
        // An empty step list counts as finished, not in progress.
        val inProgress = st.steps.isNotEmpty() && !st.allSet
        if (!inProgress) {
            // Disarm so the NEXT incomplete state earns a fresh prompt.
            prefs(ctx).edit().putString(K_LAST_SIG, "").remove(K_DISMISSED_SIG).apply()
            return false
        }
        val p = prefs(ctx)
        // A new signature means a different set of steps is missing, so a
        // previous dismissal no longer applies.
        if (p.getString(K_LAST_SIG, null) != st.sig) {
            // The first time this set of missing steps is seen, any stored dismissal is cleared
            // and the prompt is shown.
            p.edit().putString(K_LAST_SIG, st.sig).remove(K_DISMISSED_SIG).apply()
            return true
        }
        // For the same set as last time, show the prompt unless this exact set was dismissed.
        return p.getString(K_DISMISSED_SIG, null) != st.sig
    }

    /** True when THIS exact set of missing steps has already been dismissed. */
    fun wasDismissed(ctx: Context, st: State): Boolean = st.left > 0 &&
        prefs(ctx).getString(K_DISMISSED_SIG, null) == st.sig

    /** Never nag about the same set twice. */
    fun dismissed(ctx: Context, st: State) {
        // Also stores the last sig, so shouldPresent sees a known set and then finds it dismissed.
        prefs(ctx).edit().putString(K_DISMISSED_SIG, st.sig).putString(K_LAST_SIG, st.sig).apply()
    }

    /** Records that the user confirmed the MIUI setting by hand, used when the appops can't be read. */
    fun selfConfirmMiui(ctx: Context) {
        // This flag is read only when the MIUI appops cannot be read.
        prefs(ctx).edit().putBoolean(K_SELF, true).apply()
    }

    // ---- actions ------------------------------------------------------

    /** Where each step lives. */
    fun settingsIntent(ctx: Context, step: Step): Intent? = when (step) {
        // NEW_TASK is needed because ctx may not be an Activity.
        Step.NOTIFS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // MIUI's per-app permission editor for this package.
        Step.MIUI_LOCK -> Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Step.FULL_SCREEN -> PitWake.fullScreenSettingsIntent(ctx)
    }

    /** The app details page, used as the fallback. */
    private fun appDetailsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Opens the step's settings page, and falls back to app details if it cannot be opened. */
    fun open(ctx: Context, step: Step): Boolean {
        val primary = settingsIntent(ctx, step)
        if (primary != null) {
            // startActivity throws when no activity handles the intent. That is caught here and
            // treated as the page being missing.
            val ok = runCatching { ctx.startActivity(primary); true }.getOrDefault(false)
            if (ok) { Log.i(TAG, "opened settings for $step"); return true }
            Log.w(TAG, "settings page for $step missing — app details fallback")
        }
        // Returns false if even the app details page cannot be opened.
        return runCatching { ctx.startActivity(appDetailsIntent(ctx)); true }.getOrDefault(false)
    }

    data class State(
        val steps: List<Step>,
        val verdict: Map<Step, Verdict>,
        val miui: Boolean,
    ) {
        /**
         * SELF_ON counts as done, but UNREADABLE does not. For example, with steps [NOTIFS,
         * MIUI_LOCK, FULL_SCREEN] and only NOTIFS ON, left is 2 and sig is
         * "MIUI_LOCK,FULL_SCREEN".
         */
        fun isDone(s: Step) = verdict[s] == Verdict.ON || verdict[s] == Verdict.SELF_ON
        val left: Int get() = steps.count { !isDone(it) }
        val allSet: Boolean get() = left == 0
        /** The first step not yet done. */
        val live: Step? get() = steps.firstOrNull { !isDone(it) }
        /** The set of missing steps, used as the prompt's identity. */
        val sig: String get() = steps.filterNot { isDone(it) }.joinToString(",") { it.name }
    }

    enum class Step { NOTIFS, MIUI_LOCK, FULL_SCREEN }

    /**
     * - UNREADABLE: the setting could not be read.
     * - SELF_ON: the user confirmed it by hand.
     */
    enum class Verdict { ON, OFF, UNREADABLE, SELF_ON }
}
