package online.galvivio.runner

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.galvivio.runner.data.RunResultIntent
import online.galvivio.runner.data.WakeIntent
import online.galvivio.runner.data.WatcherState
import online.galvivio.runner.net.PitWake
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.PushRegistry

class MainActivity : ComponentActivity() {

    // Android 13+ runtime notification permission; the result is only logged.
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        Log.i("PitWake", "POST_NOTIFICATIONS granted=$granted")
    }

    // Reads the wake extras a push opened us with and hands them to the
    // compose tree via WakeIntent. Cold launch (onCreate) and warm re-tap
    // (onNewIntent) both route here.
    private fun applyWakeIntent(i: Intent?) {
        if (i != null) {
            // A missing pid reads as the 0L default; takeIf also drops zero and negatives, so only
            // positive pids open the run sheet.
            val runResultPid = i.getLongExtra("run_result_pid", 0L).takeIf { it > 0L }
            if (runResultPid != null) {
                // Stash the pid so the home ledger can open the run sheet once it loads.
                RunResultIntent.set(runResultPid)
                Log.i("RunResult", "opened for pid=$runResultPid")
            }
        }
        val wakeOffer = i?.getStringExtra("wake_offer_id")
        // Only the offer id is required; mint, symbol and the timestamps may be null.
        if (i != null && wakeOffer != null) {
            // Lets this activity appear over the lock screen and wake the display for the offer.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            WakeIntent.set(
                offerId = wakeOffer,
                mint = i.getStringExtra("wake_mint"),
                symbol = i.getStringExtra("wake_symbol"),
                sniff = i.getIntExtra("wake_sniff", 0),
                // Seconds left on the offer window; 120 when the push doesn't carry it.
                secondsLeft = i.getIntExtra("wake_left", 120),
                firedAt = i.getStringExtra("wake_fired_at"),
                breachAt = i.getStringExtra("wake_breach_at"),
            )
            PitWake.lightScreen(this, "wake:$wakeOffer")
            Log.i("PitWake", "woken for offer=$wakeOffer")
        }
    }

    // One-shot push plumbing: channel + POST_NOTIFICATIONS ask + push token refresh.
    private fun preparePush() {
        PitWake.ensureChannel(this)
        // Below API 33 there is no runtime notification permission to ask for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // This only logs; push setup continues without the permission.
        if (!PitWake.canUseFullScreen(this)) {
            Log.w("PitWake", "full-screen intent permission OFF — the wake sheet will ask on the PIT")
        }

        // Re-register the push token on every open.
        PushRegistry.refresh(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of `intent` see these extras rather than the
        // launch ones.
        setIntent(intent)
        applyWakeIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: the app draws behind the status + nav bars.
        enableEdgeToEdge()
        // WakeIntent is set here, before setContent, so it is filled before the first composition.
        applyWakeIntent(intent)
        preparePush()

        // `feedStash` is a sentinel route that forces the native sign-in
        // screen; otherwise fall through to the demo_route extra.
        val forceNative = intent.getBooleanExtra("force_native_sign_in", false)
        // The force flag wins over any demo_route extra.
        val route = if (forceNative) "feedStash" else intent.getStringExtra("demo_route")
        // Only "dozing", in any letter case, gives DOZING; a missing or unknown value gives AWAKE.
        val dozeState = when (intent.getStringExtra("demo_watcher")?.lowercase()) {
            "dozing" -> WatcherState.DOZING
            else -> WatcherState.AWAKE
        }
        setContent { Root(route, dozeState) }
    }

    // Re-checks the Lanvira access token on every foreground; wrapped in
    // runCatching so a failure cannot crash onStart.
    override fun onStart() {
        super.onStart()
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { LanviraSession.ensureFreshOnForeground() }
        }
    }
}
