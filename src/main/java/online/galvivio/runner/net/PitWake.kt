package online.galvivio.runner.net

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import online.galvivio.runner.MainActivity
import online.galvivio.runner.R

/**
 * Wakes the phone for a new pit card (FCM `pit_card_new`): a full-screen
 * notification that opens [MainActivity] with the wake extras it reads.
 */
object PitWake {
    private const val TAG = "PitWake"
    const val CHANNEL_ID = "rt_pit_wake"
    private const val NOTIF_ID_BASE = 7300

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        NotificationChannel(CHANNEL_ID, "NEW RUNNERS", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "A runner just entered the pit — wakes the screen"
            nm.createNotificationChannel(this)
        }
    }

    /** Android 14+ asks the user for full-screen intents; before that they are always allowed. */
    fun canUseFullScreen(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 34 ||
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()

    fun fullScreenSettingsIntent(ctx: Context): Intent? =
        if (Build.VERSION.SDK_INT < 34) null
        else Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Turns the display on and keeps it on while the woken activity shows. */
    fun lightScreen(ctx: Context, tag: String) {
        val a = ctx as? Activity ?: return
        a.setTurnScreenOn(true)
        a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.i(TAG, "screen lit ($tag)")
    }

    fun show(ctx: Context, data: Map<String, String>) {
        val offer = data["offer_id"]?.takeIf { it.isNotBlank() } ?: run {
            Log.w(TAG, "pit_card_new without offer_id — ignored")
            return
        }
        ensureChannel(ctx)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted — cannot wake for offer=$offer")
            return
        }
        val symbol = data["symbol"].orEmpty()
        val open = Intent(ctx, MainActivity::class.java).apply {
            action = "online.galvivio.runner.PIT_WAKE"
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("wake_offer_id", offer)
            putExtra("wake_mint", data["mint"])
            putExtra("wake_symbol", symbol)
            putExtra("wake_sniff", data["sniff"]?.toIntOrNull() ?: 0)
            putExtra("wake_left", data["seconds_left"]?.toIntOrNull() ?: 120)
            putExtra("wake_fired_at", data["fired_at"])
            putExtra("wake_breach_at", data["breach_at"])
        }
        val id = NOTIF_ID_BASE + (offer.hashCode() and 0xFFFF)
        val pi = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = if (symbol.isNotBlank()) "$" + symbol.uppercase() + " · IN THE PIT" else "NEW RUNNER IN THE PIT"
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText("The window is open — tap to look.")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build()
        NotificationManagerCompat.from(ctx).notify(id, notif)
        Log.i(TAG, "wake posted offer=$offer full_screen=${canUseFullScreen(ctx)}")
    }
}
