package online.galvivio.runner.net

import android.os.SystemClock
import android.util.Log

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Outcome
import online.galvivio.runner.data.Run

import org.json.JSONException
import org.json.JSONObject

object PositionsSync {

    private const val TAG = "PositionsSync"

    /** Re-arm tries per position before giving up on it. */
    private const val REARM_MAX_ATTEMPTS = 6
    private val rearmAttempts = HashMap<Long, Int>()
    private val rearmNextAtMs = HashMap<Long, Long>()

    /** Mints whose full sell we LANDED recently (in-process
     *  elapsedRealtime ms). A mint in here that's missing from the
     *  /positions snapshot counts as gone on the FIRST absent poll, as long
     *  as the sell landed less than 60s ago. Other mints still need 2
     *  absent polls. */
    private val sellPushedAt = ConcurrentHashMap<String, Long>()

    /** consecutive polls a runner was missing from the server snapshot */
    private val missingStreak = HashMap<String, Int>()

    fun noteSellLanded(mint: String) {
        // The mint is stored trimmed because reconcile looks it up by the trimmed mint.
        if (mint.trim().isNotEmpty()) sellPushedAt[mint.trim()] = SystemClock.elapsedRealtime()
    }

    private fun sellWasPushed(mint: String): Boolean {
        val t = sellPushedAt[mint] ?: return false
        // A landed sell shortens the debounce only for 60s after noteSellLanded; after that the
        // mint needs two absent polls again.
        return SystemClock.elapsedRealtime() - t < 60_000
    }

    /**
     * Fetch both chains' positions (best-effort per chain) and finalize any runner
     * the server no longer shows, then refresh server-side risk state for the
     * local runners.
     */
    @Throws(JSONException::class)
    fun reconcile(): List<Pair<Run, Outcome>> {
        // Without a token nothing changes, and missing streaks don't advance.
        if (!ButterApi.hasLanviraToken()) return emptyList()
        val byMint = mutableMapOf<String, JSONObject>()
        val failedChains = HashSet<String>()
        for (chain in listOf("solana", "robinhood")) {
            // If one chain's fetch fails, its runners don't count as absent this pass and their
            // missing streaks don't advance.
            val resp = runCatching { ActionTrade.openPositions(chain) }.getOrNull()
            if (resp == null) {
                failedChains.add(chain)
                continue
            }
            val arr = resp.optJSONArray("positions") ?: continue
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val mint = p.optString("mint").trim()
                if (mint.isBlank()) continue
                // Zero-qty rows are not open positions; they count as missing.
                if (p.optDouble("qty", 0.0) <= 0.0) continue
                // stamp the chain from the fetch loop when the row lacks one
                if (!p.has("chain") || p.optString("chain").isBlank()) p.put("chain", chain)
                // If both chains return the same mint, the later chain's row wins.
                byMint[mint] = p
                // Clearing the streak when a mint is seen means the two absent polls must be
                // consecutive.
                missingStreak.remove(mint) // seen this pass -> not gone
            }
        }
        // Track consecutive missing polls (debounce, 2 polls), so a position that
        // drops out of the snapshot only once is not closed.
        val missing = HashSet<String>()
        for (run in LocalRuns.snapshot()) {
            val m = run.mint.trim()
            if (run.chain in failedChains || m.isBlank() || byMint.containsKey(m)) continue
            val streak = (missingStreak[m] ?: 0) + 1
            missingStreak[m] = streak
            // a mint whose full sell we landed is gone the first time it reads absent
            if (streak >= 2 || (streak >= 1 && sellWasPushed(m))) missing.add(m)
        }
        // prune debounce + sell-landed entries for runners no longer tracked locally
        val openNow = LocalRuns.openMints().toSet()
        // Pruning runs after the streak update, so entries for runners that are no longer open are
        // dropped.
        missingStreak.keys.retainAll(openNow)
        sellPushedAt.keys.retainAll(openNow)
        val closed = LocalRuns.reconcileLedger(byMint, missing)
        // Prefer the outcome the server recorded for the position id; runners
        // without a position id keep the ledger's outcome.
        val out = closed.map { (run, outcome) ->
            val resolved = run.positionId
                ?.takeIf { it > 0 }
                ?.let { runCatching { ActionRuns.get(it)?.outcome }.getOrNull() }
                ?.lowercase()
                ?.let {
                    // Unrecognised outcome strings fall back to the ledger's outcome.
                    when (it) {
                        "snapped" -> Outcome.SNAPPED
                        "bailed" -> Outcome.BAILED
                        "cheesed" -> Outcome.CHEESED
                        else -> null
                    }
                } ?: outcome
            // The closed record is rewritten only when the server's outcome differs from the
            // ledger's.
            if (resolved != outcome) LocalRuns.rememberClosed(run.id, run, resolved)
            run to resolved
        }
        readServerCheeseForAdopted()
        rearmWhenPriced()
        // riskArmed is set only from what the server reports; tail/curfew and
        // cheese/floor percentages converge to the server's values.
        refreshArmedFlags()
        return out
    }

    /** Adopted runners (unknown cheese source) take their cheese/floor from the
     *  server. */
    private fun readServerCheeseForAdopted() {
        for (run in LocalRuns.snapshot()) {
            if (run.cheeseSource != "unknown") continue
            val pid = run.positionId ?: continue
            val cf = runCatching { RiskArm.cheeseFloorOnServer(pid) }.getOrNull() ?: continue
            LocalRuns.setCheeseFloorFromServer(run.id, cf.first, cf.second)
            Log.i(TAG, "adopted pid=$pid cheese/floor from server: ${cf.first.label}/${cf.second.label}")
        }
    }

    /** Reads the server's arms per runner; falls back to the armed flag alone,
     *  and to not armed when that can't be read either. */
    private fun refreshArmedFlags() {
        for (run in LocalRuns.snapshot()) {
            val pid = run.positionId ?: continue
            val arms = runCatching { RiskArm.armsOnServer(pid) }.getOrNull()
            val armed = arms?.armed
                ?: runCatching { RiskArm.serverArmed(pid) }.getOrDefault(false)
            if (armed != run.riskArmed) {
                LocalRuns.markRiskArmed(run.id, armed)
            }
            // the queryable columns converge silently to the server's values
            if (arms != null && (arms.tailKeep != run.trailKeep
                    || arms.curfewMin != run.timeStopMin
                    || (arms.cheesePct != null && arms.cheesePct != run.cheesePctExact)
                    || (arms.floorPct != null && arms.floorPct != run.floorPctExact))) {
                LocalRuns.setTailCurfewFromServer(
                    id = run.id,
                    trailKeep = arms.tailKeep,
                    timeStopMin = arms.curfewMin,
                    cheesePct = arms.cheesePct,
                    floorPct = arms.floorPct,
                )
            }
        }
    }

    /** Unarmed runners get their risk rules armed once they have an entry
     *  price. Bounded retry with backoff. */
    private fun rearmWhenPriced() {
        val now = System.currentTimeMillis()
        for (run in LocalRuns.snapshot()) {
            if (run.riskArmed) continue
            val pid = run.positionId ?: continue
            if (run.entryPrice <= 0.0 || run.mint.trim().isBlank()) continue  // no anchor yet — wait for a price tick
            // Backoff deadlines use wall-clock time, while the sell-landed window uses
            // elapsedRealtime.
            if (now < (rearmNextAtMs[pid] ?: 0L)) continue
            val attempt = (rearmAttempts[pid] ?: 0) + 1
            // After six tries the position is skipped on every later pass in this process, because
            // the counters are cleared only when arming succeeds or the server already holds
            // rules.
            if (attempt > REARM_MAX_ATTEMPTS) continue
            rearmAttempts[pid] = attempt
            // Delay doubles per attempt and caps at shift 4: attempt 1 waits 5s, attempt 3 waits
            // 5000 shl 2 = 20s, and attempts 5 and 6 both wait 80s.
            rearmNextAtMs[pid] = now + (5_000L shl (attempt - 1).coerceAtMost(4))  // 5,10,20,40,80s
            // Read the live rule count first and arm only when the server holds
            // no rules for this position.
            val liveRules = RiskArm.liveRuleCount(pid)
            // A negative count means the server's rules couldn't be read.
            if (liveRules < 0) {
                // couldn't determine — defer, never blind-arm. Retries back off above.
                Log.i(TAG, "re-arm deferred pid=$pid — could not read server rules")
                continue
            }
            if (liveRules > 0) {
                Log.i(TAG, "re-arm skipped pid=$pid — server already holds $liveRules live rule(s)")
                LocalRuns.markRiskArmed(run.id, true)
                rearmAttempts.remove(pid); rearmNextAtMs.remove(pid)
                continue
            }
            // adopted positions don't get this device's cheese/floor as their rules
            if (run.cheeseSource == "unknown") {
                // This attempt still counts toward the limit even though nothing was armed.
                Log.i(TAG, "re-arm skipped pid=$pid — adopted position, its rules are the server's")
                continue
            }
            val res = RiskArm.armOnly(pid)
            Log.i(TAG, "re-arm (arm-only) attempt=$attempt pid=$pid ok=${res.ok} armed_n=${res.armedN} why=${res.why}")
            // On failure the counters stay, so the next try waits for the backoff delay.
            if (res.ok && res.armedN > 0) {
                LocalRuns.markRiskArmed(run.id, true)
                rearmAttempts.remove(pid); rearmNextAtMs.remove(pid)
            }
        }
    }
}
