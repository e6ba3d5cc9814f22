/*
 * Turns a run_result push data map into one posted notification, or into nothing if the position
 * id is missing or notifications are not allowed. show requires a numeric position_id. It then
 * makes sure the channel exists, checks permission on newer Android versions, and resolves a
 * display symbol (caching a pushed one in TokenNames). Next it picks the title, summary and long
 * text by outcome and builds a tap intent that opens MainActivity with the pid. notifId(pid) is
 * used as the notification id, the PendingIntent request code and the id for cancel. That is how
 * cancel(pid) finds the notification that show posted.
 */
package online.galvivio.runner.net

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import online.galvivio.runner.MainActivity
import online.galvivio.runner.R
import online.galvivio.runner.data.TokenNames

/**
 * Posts a notification when a member's run closes, built from a run_result
 * FCM data payload keyed on position_id. The notification id is derived
 * from position_id, so a repeated push replaces the earlier notification.
 */
object RunResultPush {
    private const val TAG = "RunResult"
    const val CHANNEL_ID = "rt_runs"
    private const val NOTIF_ID_BASE = 5200
    const val EXTRA_PID = "run_result_pid"

    /**
     * The id is the pid modulo 100000 plus 5200. For example, pid 123456 gives 23456 + 5200 =
     * 28656. Pids that differ by a multiple of 100000, such as 7 and 100007, share id 5207. Kotlin
     * % keeps the sign, so -5 gives 5195.
     */
    fun notifId(pid: Long): Int = NOTIF_ID_BASE + ((pid % 100000)).toInt()

    /** Ensure the notification CHANNEL exists. */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the channel already exists, this returns early, so repeated calls create nothing new.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        NotificationChannel(CHANNEL_ID, "YOUR RUNS", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "A run of yours closed — cheese, floor, curfew or bail"
            setShowBadge(true)
            nm.createNotificationChannel(this)
        }
    }

    /** Clear this run's notification. */
    fun cancel(ctx: Context, pid: Long) {
        // Any exception from cancelling is swallowed.
        runCatching { NotificationManagerCompat.from(ctx).cancel(notifId(pid)) }
    }

    /** Build + post the run-result notification from the FCM data payload. */
    fun show(ctx: Context, data: Map<String, String>) {
        // A missing or non-numeric position_id, such as "abc", makes toLongOrNull return null. The
        // method then logs and returns, and nothing is posted.
        val pid = data["position_id"]?.toLongOrNull()
            ?: run {
                Log.w(TAG, "run_result without position_id — ignored")
                return
            }
        ensureChannel(ctx)
        // The runtime permission is only checked on API 33 and above. Older versions go straight
        // on to post.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted — cannot show run_result pid=$pid")
            return
        }

        // Prefer the push's own symbol, then the local registry, then the
        // mint prefix; remember a pushed symbol so later lookups resolve it.
        val mint = data["mint"].orEmpty()
        // Example: the symbol is blank, the registry has no entry, and the mint is "AbCdEfGh", so
        // sym is "AbCdEf" and the label is "$ABCDEF". If every source is empty, the label is just
        // "$".
        val sym = data["symbol"]?.takeIf { it.isNotBlank() }
            ?: TokenNames.lookup(mint)?.symbol
            ?: mint.take(6)
        // The mint is cached only when both the mint and the pushed symbol are non-blank.
        if (mint.isNotBlank() && !data["symbol"].isNullOrBlank()) {
            TokenNames.remember(
                mint,
                data["symbol"].orEmpty(),
                data["name"].orEmpty(),
                false,
                data["image"],
            )
        }
        val label = "$" + sym.uppercase()

        // The outcome is lowercased, so "Cheesed" matches the cheesed branch.
        val outcome = data["outcome"].orEmpty().lowercase()
        val pct = data["pct"].orEmpty()
        val net = data["net"].orEmpty()
        val stake = data["stake"].orEmpty()
        val kept = data["kept"].orEmpty()
        val held = data["held"].orEmpty()    // may be blank

        // Title, summary line and expanded text per outcome; any other
        // outcome reads as a bail.
        val held2 = if (held.isNotBlank()) " Held $held." else ""
        // Blank parts are filtered out before joining. In the cheesed branch, "$net after our cut"
        // is never blank, even with an empty net, so the summary reads " after our cut". Example:
        // timed with pct "+12%" and net "" gives the summary "+12%".
        val (title, summary, detail) = when (outcome) {
            "cheesed" -> Triple(
                "$label · CROSSED THE WEDGE",
                listOf(pct, "$net after our cut").filter { it.isNotBlank() }.joinToString(" · "),
                "Your wedge filled at $pct. You put in $stake and keep $kept " +
                    "after the house cut.$held2\n\nCounted toward the race.",
            )
            "timed" -> Triple(
                "$label · CURFEW",
                listOf(pct, net).filter { it.isNotBlank() }.joinToString(" · "),
                "The curfew you set sold the run at $pct. You put in $stake " +
                    "and keep $kept.$held2",
            )
            "snapped" -> Triple(
                "$label · HIT THE FLOOR",
                listOf(pct, net, "the floor held").filter { it.isNotBlank() }
                    .joinToString(" · "),
                "Your floor filled at $pct, which is the number you set.$held2" +
                    "\n\nThe floor working is the system doing its job, not a failure.",
            )
            else -> Triple(
                "$label · BAILED",
                listOf(pct, net).filter { it.isNotBlank() }.joinToString(" · "),
                "You bailed at $pct. You put in $stake and keep $kept.$held2",
            )
        }

        val open = Intent(ctx, MainActivity::class.java).apply {
            action = "online.galvivio.runner.RUN_RESULT"
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_PID, pid)
        }
        // Using notifId as the request code keeps each run's PendingIntent separate.
        // FLAG_UPDATE_CURRENT swaps in the new extras when a run is pushed again.
        val pi = PendingIntent.getActivity(ctx, notifId(pid), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
        // Posting under an id that is already shown replaces that notification.
        NotificationManagerCompat.from(ctx).notify(notifId(pid), notif)
        Log.i(TAG, "posted pid=$pid $label outcome=$outcome pct=$pct net=$net")
    }
}
