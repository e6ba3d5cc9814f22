/*
 * Sends app analytics events to Firebase Analytics through one shared singleton. init must run
 * first to get the FirebaseAnalytics instance; until it does, or if that lookup fails, each method
 * returns without logging anything because it checks fa first. screen() keeps the current route
 * name as shared state, and every event bundle carries that name as "screen". Bundles get their
 * mint and chain through the token extension, and exitSeen also drops repeat run ids until
 * clearUser empties the set.
 */
package online.galvivio.runner.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet

/** Firebase Analytics events. One thin, crash-proof surface: every logEvent failure is only logged. */
object Track {
    private const val TAG = "Track"

    /**
     * Written by init and read by every event method; Volatile so a thread that calls after init
     * sees the instance.
     */
    @Volatile private var fa: FirebaseAnalytics? = null
    @Volatile private var screen: String = ""

    /** exit_seen de-dupe: at-most-once per run id. */
    private val exitSeen: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun init(ctx: Context) {
        // applicationContext keeps the singleton from holding a short-lived Activity context; on
        // failure fa stays null and later calls log nothing.
        fa = runCatching { FirebaseAnalytics.getInstance(ctx.applicationContext) }
            .onFailure { Log.w(TAG, "no FirebaseAnalytics: ${it.message}") }.getOrNull()
    }

    /** User id on every event. The Lanvira subject is sent only as its SHA-256 hash; blank clears it. */
    fun setUser(lanviraSubject: String?) {
        // Trimming makes " abc" and "abc" hash the same; a null subject becomes empty here and so
        // clears the user id.
        val raw = lanviraSubject?.trim().orEmpty()
        // Firebase receives the 64-char hex digest, never the raw subject.
        fa?.setUserId(if (raw.isBlank()) null else sha256(raw))
    }

    /** Sign-out: clears the user id and the exit_seen de-dupes. */
    fun clearUser() { fa?.setUserId(null); exitSeen.clear() }

    /** User property; name cut to 24 chars, value to 36. */
    fun userProperty(name: String, value: String?) {
        // Example: a 50-char value is sent as its first 36 chars; a null value is passed through
        // unchanged.
        fa?.setUserProperty(name.take(24), value?.take(36))
    }

    /** Screen attribution: logs screen_view only when the route (without arguments) changes. */
    fun screen(route: String?) {
        // Arguments are dropped at the first "/{": "card/{mint}" becomes "card", and null, empty
        // or "/{x}" becomes "?".
        val name = (route ?: "").substringBefore("/{").ifBlank { "?" }
        val froom = screen
        // Updated before the comparison, so the state follows the newest route even when no event
        // is sent or fa is null.
        screen = name
        if (name == froom) return
        fa?.let { f ->
            val p = Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, name)
                putString("previous", froom)
                // screen already holds the new name at this point, so this value equals
                // SCREEN_NAME.
                putString("screen", screen)
            }
            // A failing logEvent is only logged as a warning and is never rethrown to the caller.
            runCatching { f.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, p) }
                .onFailure { Log.w(TAG, "screen_view failed: ${it.message}") }
        }
    }

    /** A mint card became visible. */
    fun cardOpen(source: String, mint: String, chain: String, ageSec: Long?, offClock: Boolean, hot: Boolean, pack: Int?, secondsLeft: Int?) {
        fa?.let { f ->
            val p = Bundle().apply {
                // token adds the mint, cut to 64 chars, and the chain, with a default when blank.
                putString("source", source); token(mint, chain)
                ageSec?.let { putLong("age_s", it) }
                // Booleans are sent as longs 1 or 0.
                putLong("off_clock", if (offClock) 1 else 0)
                putLong("hot", if (hot) 1 else 0)
                // Nullable extras are added only when present, so a missing value is left out of
                // the bundle, not sent as zero.
                pack?.let { putLong("pack", it.toLong()) }
                secondsLeft?.let { putLong("seconds_left", it.toLong()) }
                putString("screen", screen)
            }
            runCatching { f.logEvent("card_open", p) }.onFailure { Log.w(TAG, "card_open failed: ${it.message}") }
        }
    }

    /** SEND was tapped. */
    fun sendTap(
        mint: String, chain: String,
        stackNative: Double, stackUsd: Double?,
        cheesePct: Int, floorPct: Int?, tailKeep: Int?, curfewMin: Int?, slipPct: Double?,
        offClock: Boolean, granted: Boolean, withoutExits: Boolean, source: String,
    ) {
        // Returns before building the bundle when init has produced no instance.
        val f = fa ?: return
        val p = Bundle().apply {
            token(mint, chain); putString("source", source)
            putDouble("stack_native", stackNative)
            stackUsd?.let { putDouble("stack_usd", it) }
            putLong("cheese_pct", cheesePct.toLong())
            floorPct?.let { putLong("floor_pct", it.toLong()) }
            tailKeep?.let { putLong("tail_keep", it.toLong()) }
            curfewMin?.let { putLong("curfew_min", it.toLong()) }
            slipPct?.let { putDouble("slip_pct", it) }
            putLong("off_clock", if (offClock) 1 else 0)
            putLong("granted", if (granted) 1 else 0)
            putLong("without_exits", if (withoutExits) 1 else 0)
            putString("screen", screen)
        }
        runCatching { f.logEvent("send_tap", p) }
            .onFailure { Log.w(TAG, "send_tap failed: ${it.message}") }
    }

    /** A send landed. */
    fun sendOk(mint: String, chain: String, latencyMs: Long, fillUsd: Double?, fillNative: Double?, armedN: Int?) {
        val f = fa ?: return
        val p = Bundle().apply {
            token(mint, chain)
            putLong("latency_ms", latencyMs)
            fillUsd?.let { putDouble("fill_usd", it) }
            fillNative?.let { putDouble("fill_native", it) }
            armedN?.let { putLong("armed_n", it.toLong()) }
            putString("screen", screen)
        }
        runCatching { f.logEvent("send_ok", p) }
            .onFailure { Log.w(TAG, "send_ok failed: ${it.message}") }
    }

    /** A send failed. why is cut to 100 chars, "unknown" when missing. */
    fun sendFail(mint: String, chain: String, latencyMs: Long, why: String?, stage: String?) {
        val f = fa ?: return
        val p = Bundle().apply {
            token(mint, chain)
            putLong("latency_ms", latencyMs)
            putString("why", why?.take(100) ?: "unknown")
            stage?.let { putString("stage", it) }
            putString("screen", screen)
        }
        runCatching { f.logEvent("send_fail", p) }
            .onFailure { Log.w(TAG, "send_fail failed: ${it.message}") }
    }

    /** An exit was seen. First sighting per run only — see exitSeen. */
    fun exitSeen(runId: String, mint: String, chain: String, outcome: String, via: String, realizedUsd: Double?, pnlPct: Double?, heldSec: Long?, lagSec: Long?) {
        // add returns false for a run id already in the set. The id is recorded before the fa
        // check, so a sighting while Firebase is missing still counts and is never sent later.
        if (!exitSeen.add(runId)) return
        val f = fa ?: return
        val p = Bundle().apply {
            token(mint, chain)
            putString("outcome", outcome)
            putString("via", via)
            realizedUsd?.let { putDouble("realized_usd", it) }
            pnlPct?.let { putDouble("pnl_pct", it) }
            heldSec?.let { putLong("held_s", it) }
            lagSec?.let { putLong("lag_s", it) }
            putString("screen", screen)
        }
        runCatching { f.logEvent("exit_seen", p) }
            .onFailure { Log.w(TAG, "exit_seen failed: ${it.message}") }
    }

    private fun Bundle.token(mint: String, chain: String) {
        putString("mint", mint.take(64))
        // Example: chain "" or "  " is sent as "solana".
        putString("chain", chain.ifBlank { "solana" })
    }

    /** Generic event log: same logEvent discipline. */
    private fun log(name: String, fill: Bundle.() -> Unit) {
        val f = fa ?: return
        // fill runs first and "screen" is set afterwards, so it replaces any "screen" key the
        // caller added.
        val p = Bundle().apply(fill)
        p.putString("screen", screen)
        runCatching { f.logEvent(name, p) }.onFailure { Log.w(TAG, "$name failed: ${it.message}") }
    }

    /**
     * Each byte is formatted with %02x, so leading zeros are kept and the result is always 64
     * lowercase hex chars.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
