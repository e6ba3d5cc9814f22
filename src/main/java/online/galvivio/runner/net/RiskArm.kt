package online.galvivio.runner.net

import android.util.Log
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a position's risk rule legs (target / stop / trail / time), PUTs them to the position's
 * risk endpoint and arms them. Also reads back what the server currently has armed.
 */
object RiskArm {
    private const val TAG = "RiskArm"

    /**
     * ok=true carries armedN; ok=false carries why.
     */
    data class Result(
        val ok: Boolean,
        val why: String? = null,
        val armedN: Int = 0,
    )

    /** Rule legs for a position: one target leg at [cheesePct], plus a stop leg when [floorPct] is set. */
    fun rulesFor(mint: String, cheesePct: Int, floorPct: Int?): JSONArray {
        val out = JSONArray()
        val target = JSONObject()
            .put("id", "r-tp-${UUID.randomUUID().toString().take(8)}")
            .put("mint", mint)
            .put("kind", "target")
            .put("cmp", "gte")
            .put("value", 1.0 + cheesePct / 100.0)
            .put("frame", "entry")
            .put("arm", JSONObject().put("gate", "immediate"))
            .put("effect", JSONObject().put("pct", 100).put("basis", "original"))
            .put("ord", 0)
            .put("state", "draft")
        out.put(target)
        if (floorPct != null) {
            val stop = JSONObject()
                .put("id", "r-sl-${UUID.randomUUID().toString().take(8)}")
                .put("mint", mint)
                .put("kind", "stop")
                .put("cmp", "lte")
                .put("value", -abs(floorPct.toDouble()))
                .put("frame", "entry")
                .put("arm", JSONObject().put("gate", "immediate"))
                .put("effect", JSONObject().put("pct", 100).put("basis", "original"))
                .put("ord", 1)
                .put("state", "draft")
            out.put(stop)
        }
        return out
    }

    /**
     * A Floor with a null pct produces no stop leg.
     */
    fun rulesFor(mint: String, cheese: Cheese, floor: Floor): JSONArray =
        rulesFor(mint, cheese.pct, floor.pct)

    /**
     * Build one leg per given dimension (id `r-<tag>-…`): cheese → kind target, floor → kind
     * stop, tail-keep → kind trail, curfew → kind time. Every leg sells 100% of the original size.
     *   - cheese 18 → target gte 1.18   - floor 20 → stop lte -20
     *   - tail-keep 65 → trail lte 65 (clamped to 1..99)
     *   - curfew 60 min → time gte 3600 s
     */
    fun rulesForArms(
        mint: String,
        cheesePct: Int?,
        floorPct: Int?,
        tailKeep: Int?,
        curfewMin: Int?,
    ): JSONArray {
        val out = JSONArray()
        var ord = 0
        // ord only advances for legs that are present, so ords stay 0..n-1 with no gaps. All four
        // null gives an empty rules array.
        cheesePct?.let { out.put(rule(mint, ord++, "tp", "target", "gte", 1.0 + it / 100.0)) }
        // 20 and -20 both give -20; a stop is always stored as a non-positive value.
        floorPct?.let { out.put(rule(mint, ord++, "sl", "stop", "lte", -abs(it.toDouble()))) }
        // Sign is dropped, then clamped: 0 → 1, -65 → 65, 150 → 99.
        tailKeep?.let { out.put(rule(mint, ord++, "tr", "trail", "lte", abs(it.toDouble()).coerceIn(1.0, 99.0))) }
        // Minutes to seconds with no clamp: 60 → 3600.0.
        curfewMin?.let { out.put(rule(mint, ord++, "tm", "time", "gte", it * 60.0)) }
        return out
    }

    private fun rule(mint: String, ord: Int, tag: String, kind: String, cmp: String, value: Double): JSONObject =
        JSONObject()
            .put("id", "r-$tag-${UUID.randomUUID().toString().take(8)}")
            .put("mint", mint)
            .put("kind", kind)
            .put("cmp", cmp)
            .put("value", value)
            .put("frame", "entry")
            .put("arm", JSONObject().put("gate", "immediate"))
            .put("effect", JSONObject().put("pct", 100).put("basis", "original"))
            .put("ord", ord)
            .put("state", "draft")

    /**
     * Replace the position's rule set with legs built from the given arms, then arm it.
     * Runs on the IO dispatcher.
     */
    suspend fun saveArms(
        positionId: Long,
        mint: String,
        cheesePct: Int?,
        floorPct: Int?,
        tailKeep: Int?,
        curfewMin: Int?,
    ): Result = withContext(Dispatchers.IO) {
        // Bad input is rejected before any network call.
        if (positionId <= 0L) return@withContext Result(false, "No position_id to arm")
        if (mint.isBlank()) return@withContext Result(false, "No mint to arm")
        try {
            // Best-effort: cancel existing legs of every kind first so the save replaces instead of stacking.
            runCatching {
                cancelArmed(positionId, setOf("target", "take_profit", "stop", "trail", "time"))
            }
            ButterApi.putJson(
                "/api/v1/trade/positions/by-id/$positionId/risk",
                JSONObject().put("rules", rulesForArms(mint, cheesePct, floorPct, tailKeep, curfewMin)).put("replace", true),
            )

            // Arms with an empty body; unlike putAndArm, no runner snapshot is sent.
            val arm = ButterApi.postJson("/api/v1/trade/positions/by-id/$positionId/risk/arm", JSONObject())
            // armed_n wins when it is 0 or more; a missing or negative count falls back to the
            // length of armed_ids, and to 0 when that is absent too.
            val armedN = arm.optInt("armed_n", -1).let { if (it >= 0) it else arm.optJSONArray("armed_ids")?.length() ?: 0 }
            if (armedN > 0) {
                Result(true, armedN = armedN)
            } else {
                val why = arm.optString("message").ifBlank { "Server armed nothing" }
                Result(false, why)
            }
        } catch (e: Exception) {
            // The exception message is cut to 160 characters so the Result reason stays short.
            Result(false, e.message?.take(160) ?: "save failed")
        }
    }

    /**
     * Cancel every armed/warming/draft target leg on the position so a raise-cheese re-arm replaces the
     * old target instead of stacking. Returns the number cancelled (0 if none / GET failed).
     */
    fun cancelArmedTargets(positionId: Long): Int =
        cancelArmed(positionId, setOf("target", "take_profit"))

    /**
     * Cancel every armed/warming/draft leg whose kind is in [kinds] (target|take_profit = cheese,
     * stop = floor, trail = tail-keep, time = curfew) so a re-arm replaces instead of stacking.
     * Returns the number cancelled (0 if none / GET failed). Best-effort: a DELETE that fails just logs.
     */
    fun cancelArmed(positionId: Long, kinds: Set<String>): Int {
        if (positionId <= 0L) return 0
        val risk = runCatching {
            ButterApi.getJson("/api/v1/trade/positions/by-id/$positionId/risk")
        }.getOrNull() ?: return 0
        // Accepts either a rules or an orders array; with neither there is nothing to cancel.
        val rules = risk.optJSONArray("rules") ?: risk.optJSONArray("orders") ?: return 0
        var cancelled = 0
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            // Kind falls back to type and is lowercased, so the entries in kinds must be lowercase
            // to match.
            val kind = r.optString("kind").ifBlank { r.optString("type") }.lowercase()
            if (kind !in kinds) continue
            val state = r.optString("state").lowercase()
            // Only legs that can still fire are cancelled; legs in any other state are left alone.
            if (state !in setOf("armed", "warming", "draft")) continue
            val id = r.optString("id").ifBlank { r.optString("rule_id") }
            if (id.isBlank()) continue
            val failure = runCatching {
                ButterApi.deleteJson("/api/v1/trade/orders/$id")
            }.exceptionOrNull()
            // Only successful DELETEs are counted, so the result can be lower than the number of
            // matching legs.
            if (failure == null) cancelled++
            else Log.w(TAG, "cancel target $id failed: ${failure.message}")
        }
        return cancelled
    }

    /** Server's live (armed/warming, not halted) rule count for one position; -1 when the GET fails. */
    fun liveRuleCount(positionId: Long): Int {
        // A non-positive id returns 0 without a request; only a failed GET gives -1.
        if (positionId <= 0L) return 0
        val risk = runCatching {
            ButterApi.getJson("/api/v1/trade/positions/by-id/$positionId/risk")
        }.getOrNull() ?: return -1
        // When the server gives armed_n it is returned as is and the rules are not scanned.
        risk.armedN()?.let { return it }
        val rules = risk.optJSONArray("rules") ?: risk.optJSONArray("orders") ?: return 0
        var n = 0
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (r.haltedReason().isNotBlank()) continue
            val state = r.optString("state").lowercase()
            if (state == "armed" || state == "warming") n++
        }
        return n
    }

    /**
     * PUT the selected cheese/floor legs for the position, then arm them. Success is `armed_n>0`
     * (or the `armed_ids` count). [runnerSnap], when given, is sent as `runner` in the arm body.
     * [cancelOldTargets] cancels existing target legs first; [replace] asks the PUT to replace the rule set.
     */
    fun putAndArm(
        positionId: Long,
        mint: String,
        cheese: Cheese,
        floor: Floor,
        runnerSnap: JSONObject? = null,
        cancelOldTargets: Boolean = false,
        replace: Boolean = false,
    ): Result {
        if (positionId <= 0L) return Result(false, "No position_id to arm")
        if (mint.isBlank()) return Result(false, "No mint to arm")
        return try {
            // Drop the old target legs first so the new PUT replaces them instead of stacking.
            if (cancelOldTargets) {
                val cancelled = cancelArmedTargets(positionId)
                Log.i(TAG, "MOVE CHEESE cancelled $cancelled old target(s) pid=$positionId")
            }
            val body = JSONObject().put("rules", rulesFor(mint, cheese, floor))
            // The replace key is only sent when true; otherwise the PUT body has rules only.
            if (replace) body.put("replace", true)
            ButterApi.putJson(
                "/api/v1/trade/positions/by-id/$positionId/risk",
                body,
            )

            val armBody = JSONObject()
            // runner is left out entirely when no snapshot is given.
            if (runnerSnap != null) armBody.put("runner", runnerSnap)
            val arm = ButterApi.postJson(
                "/api/v1/trade/positions/by-id/$positionId/risk/arm",
                armBody,
            )
            // A missing or negative armed_n falls back to the armed_ids count.
            val armedN = arm.optInt("armed_n", -1).let { n ->
                if (n >= 0) n else arm.optJSONArray("armed_ids")?.length() ?: 0
            }
            if (armedN > 0) {
                Result(true, armedN = armedN)
            } else {
                val why = arm.optString("message").ifBlank {
                    // Falls back from message to code to the first 160 characters of the raw arm
                    // response.
                    arm.optString("code").ifBlank { arm.toString().take(160) }
                }
                Log.w(TAG, "arm not armed pid=$positionId armed_n=$armedN body=$arm")
                Result(false, why)
            }
        } catch (e: ApiException) {
            // ApiException must be caught before the general Exception catch, or its response body
            // would never be read.
            Log.e(TAG, "arm HTTP ${e.code} pid=$positionId body=${e.body.take(400)} " +
                "code=${FillFailClassifier.extractCode(e.body)}")
            // Uses the classifier's display text when it finds one, else the exception message.
            Result(false, FillFailClassifier.displayReason(e.body) ?: e.message)
        } catch (e: Exception) {
            Log.e(TAG, "arm failed pid=$positionId", e)
            Result(false, e.message?.take(160) ?: "Arm failed")
        }
    }

    /** Raise cheese: cancel the old target legs, replace the rule set with the new cheese/floor, re-arm. */
    fun raiseCheese(positionId: Long, mint: String, cheese: Cheese, floor: Floor): Result =
        putAndArm(positionId, mint, cheese, floor, cancelOldTargets = true, replace = true)

    /**
     * Arm the position's existing legs as-is: no rule rebuild, no PUT, no runner snapshot, no pre-cancel.
     * Success is armed_n > 0; otherwise the server's message or "nothing to arm".
     */
    fun armOnly(positionId: Long): Result {
        // Same id check as the other arm paths; there is no mint check because no rules are built.
        if (positionId <= 0L) return Result(false, "No position_id to arm")
        return try {
            val arm = ButterApi.postJson("/api/v1/trade/positions/by-id/$positionId/risk/arm", JSONObject())
            val armedN = arm.optInt("armed_n", -1).let { if (it >= 0) it else arm.optJSONArray("armed_ids")?.length() ?: 0 }
            if (armedN > 0) Result(true, armedN = armedN)
            else Result(false, arm.optString("message").ifBlank { "nothing to arm" })
        } catch (e: ApiException) {
            Result(false, FillFailClassifier.displayReason(e.body) ?: e.message)
        } catch (e: Exception) {
            Result(false, e.message?.take(160) ?: "Arm failed")
        }
    }

    /**
     * Read the server's armed/warming/draft rules and map the first entry-frame target and stop back
     * to the nearest [Cheese] and [Floor], so the Setup card can preselect them on reopen.
     * Returns null when the GET fails, there are no rules, or no target is found.
     */
    fun cheeseFloorOnServer(positionId: Long): Pair<Cheese, Floor>? {
        if (positionId <= 0L) return null
        val risk = runCatching {
            ButterApi.getJson("/api/v1/trade/positions/by-id/$positionId/risk")
        }.getOrNull() ?: return null
        val rules = risk.optJSONArray("rules") ?: risk.optJSONArray("orders") ?: return null
        var cheesePct: Double? = null
        var stopValue: Double? = null
        val live = setOf("armed", "warming", "draft")
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (r.optString("state").lowercase() !in live) continue
            // A leg with no frame counts as entry; abs-frame values are absolute, not
            // entry-relative, so they cannot map to a pct.
            if (r.optString("frame", "entry") == "abs") continue
            // NaN marks a missing or non-numeric value, so such legs are skipped rather than read
            // as 0.
            val value = r.optDouble("value", Double.NaN).takeIf { !it.isNaN() } ?: continue
            when (r.optString("kind")) {
                "target" -> if (cheesePct == null) cheesePct = (value - 1.0) * 100.0
                "stop" -> if (stopValue == null) stopValue = value
            }
        }
        // Target value back to a pct, for example 1.18 → about 18.0, then the nearest Cheese; on a
        // tie minByOrNull keeps the earlier entry.
        val cheese = cheesePct?.let { pct -> Cheese.entries.minByOrNull { abs(it.pct - pct) } } ?: return null
        // The stop value is compared as stored against each Floor pct; entries with a null pct are
        // left out, and no stop leg gives Floor.OFF.
        val floor = stopValue?.let { v ->
            Floor.entries.filter { it.pct != null }.minByOrNull { abs(it.pct!! - v) } ?: Floor.OFF
        } ?: Floor.OFF
        return cheese to floor
    }

    /**
     * The arm set on the server for the Setup verify panel: cheese (first target), floor (first stop),
     * tail-keep (first trail), curfew minutes (first time leg) and the armed flag. Armed/warming/draft
     * entry-frame legs count; armed is true when armed_n > 0 or any leg is armed.
     * null when the GET fails or there are no rules. A null field = no such leg.
     */
    fun armsOnServer(positionId: Long): ArmsOnServer? {
        if (positionId <= 0L) return null
        val risk = runCatching {
            ButterApi.getJson("/api/v1/trade/positions/by-id/$positionId/risk")
        }.getOrNull() ?: return null
        val rules = risk.optJSONArray("rules") ?: risk.optJSONArray("orders") ?: return null
        val armedN = risk.armedN()
        var armed = (armedN ?: 0) > 0
        var target: Double? = null
        var stopValue: Double? = null
        var tailKeepDrawdownPct: Int? = null
        var curfewSeconds: Double? = null
        val live = setOf("armed", "warming", "draft")
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (r.optString("state").lowercase() !in live) continue
            // This check runs before the frame filter, so an armed abs-frame leg still sets armed
            // even though its value is skipped below.
            if (r.optString("state").lowercase() == "armed") armed = true
            if (r.optString("frame", "entry") == "abs") continue
            val value = r.optDouble("value", Double.NaN).takeIf { !it.isNaN() } ?: continue
            when (r.optString("kind")) {
                "target" -> if (target == null) target = value
                "stop" -> if (stopValue == null) stopValue = value
                "trail" -> if (tailKeepDrawdownPct == null) tailKeepDrawdownPct = Math.rint(abs(value)).toInt().coerceIn(1, 99)
                "time" -> if (curfewSeconds == null) curfewSeconds = value
            }
        }
        // rint absorbs float error: (1.18 - 1.0) * 100 is slightly above 18 and rounds to 18.
        // Exact halves round to the even neighbour.
        val cheese = target?.let { Math.rint((it - 1.0) * 100.0).toInt() }
        val floor = stopValue?.let { Math.rint(abs(it)).toInt() }
        val tailKeep = tailKeepDrawdownPct
        // 3600 s → 60 min; anything under 30 s rounds to 0 and is lifted to 1.
        val curfewMin = curfewSeconds?.let { Math.rint(it / 60.0).toInt().coerceAtLeast(1) }
        return ArmsOnServer(cheese, floor, tailKeep, curfewMin, armed)
    }

    /**
     * A null field means the server has no such leg; armed can be true even when all four are
     * null.
     */
    data class ArmsOnServer(
        val cheesePct: Int?,
        val floorPct: Int?,
        val tailKeep: Int?,
        val curfewMin: Int?,
        val armed: Boolean,
    )

    /** True when the server reports this position has armed risk rules. */
    fun serverArmed(positionId: Long): Boolean {
        if (positionId <= 0L) return false
        val risk = runCatching {
            ButterApi.getJson("/api/v1/trade/positions/by-id/$positionId/risk")
        }.getOrNull() ?: return false
        risk.armedN()?.let { return it > 0 }
        // Otherwise: any non-halted rule in armed or warming state.
        val rules = risk.optJSONArray("rules") ?: risk.optJSONArray("orders") ?: return false
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            val s = r.optString("state").lowercase()
            if ((s == "armed" || s == "warming") && r.haltedReason().isBlank()) return true
        }
        return false
    }

    /**
     * Null when armed_n is absent or JSON null, so callers can tell "no count" from a real 0 and
     * fall back to scanning the rules.
     */
    private fun JSONObject.armedN(): Int? = if (has("armed_n") && !isNull("armed_n")) optInt("armed_n") else null

    /**
     * A missing or JSON-null halted_reason reads as "" so a blank reason means not halted;
     * surrounding whitespace is ignored.
     */
    private fun JSONObject.haltedReason(): String =
        if (isNull("halted_reason")) "" else optString("halted_reason").trim()
}
