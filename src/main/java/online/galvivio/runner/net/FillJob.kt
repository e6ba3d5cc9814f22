/*
 * Runs one buy at a time as a process-wide singleton and reports its progress through a StateFlow
 * that the UI observes. start() records analytics, sets QUOTING and launches runPipeline under a
 * mutex in a scope that outlives any screen. The pipeline moves through SENDING, optional
 * CONFIRMING and ARMING, then ends in DONE or FAILED. It records a local run, waits for the fill
 * and the position, and arms the cheese and floor rules. A terminal state stays in place until
 * consumeTerminal() or reset() returns the flow to an idle State().
 */
package online.galvivio.runner.net

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.galvivio.runner.analytics.Track
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.InterruptQueue
import online.galvivio.runner.data.LastTicket
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Runner
import online.galvivio.runner.data.TicketContext
import org.json.JSONObject

/**
 * Owns the fill pipeline (Quoting→Sending→Confirming→Arming) in its own
 * coroutine scope. Leaving the Filling screen does not cancel the job; a
 * terminal state stays until it is consumed or reset.
 */
object FillJob {
    private const val TAG = "FillJob"

    enum class Phase {
        IDLE,
        QUOTING,
        SENDING,
        CONFIRMING,
        ARMING,
        DONE,
        FAILED
    }

    /**
     * Snapshot published on the flow; runId, runIdHint and fail are set only by the terminal
     * transitions, and slow only by the one-minute timer in start().
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val status: String = "",
        val ticket: TicketContext? = null,
        val runId: String? = null,
        val fail: FillFail? = null,
        val slow: Boolean = false,
        val runIdHint: String = "····",
        val lane: String = "ACTION",
    )

    /**
     * SupervisorJob keeps one crashed child from cancelling the scope, so later start() calls can
     * still launch.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises pipeline bodies so a new run cannot overlap a previous coroutine that is still
     * inside runPipeline.
     */
    private val mutex = Mutex()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var job: Job? = null
    /**
     * Written in start() and read by the pipeline's coroutine to compute elapsed milliseconds for
     * the send analytics.
     */
    @Volatile private var sendStartedAt: Long = 0

    /**
     * True only for QUOTING, SENDING, CONFIRMING and ARMING; this is what makes start() refuse a
     * second run.
     */
    val isActive: Boolean
        get() {
            val p = _state.value.phase
            return p != Phase.IDLE && p != Phase.DONE && p != Phase.FAILED
        }

    /** Start exactly one pipeline (entry or top-up via [ticket]). */
    fun start(ticket: TicketContext): Boolean {
        if (isActive) {
            Log.w(TAG, "start refused — fill already in flight phase=${_state.value.phase}")
            return false
        }
        // Reached only when the phase is IDLE or terminal, so this cancels at most a finished or
        // idle job.
        job?.cancel()
        sendStartedAt = System.currentTimeMillis()
        // Analytics is wrapped so that an exception while tracking cannot stop the fill from
        // starting.
        runCatching {
            val runner = ticket.runner
            val fx = PitFeed.fxSol.value
            val usd =
                when {
                    // For runner.isRh the stack already counts as USD; otherwise it is stack times
                    // the current PitFeed.fxSol value, and it is null while that value is unknown.
                    runner.isRh -> ticket.stack
                    fx != null -> ticket.stack * fx
                    else -> null
                }
            Track.sendTap(
                runner.mint,
                runner.chain.ifBlank { "solana" },
                ticket.stack,
                usd,
                ticket.cheesePctOverride ?: ticket.cheese.pct,
                ticket.floorPctOverride ?: ticket.floor.pct?.let { kotlin.math.abs(it) },
                ticket.trailKeep,
                ticket.timeStopMin,
                25.0,
                runner.secondsLeft <= 0,
                LanviraSession.isConfigured,
                false,
                if (ticket.topUpOf != null) "top_up" else "ticket",
            )
        }
        // The state is set synchronously before launching, so isActive is already true for any
        // start() call that races this one.
        _state.value =
            State(
                phase = Phase.QUOTING,
                status = "QUOTING",
                ticket = ticket,
            )
        job =
            scope.launch {
                mutex.withLock {
                    try {
                        runPipeline(ticket)
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so that reset() cancelling the job does not
                        // show up as a FAILED state.
                        if (t is CancellationException) throw t
                        Log.e(TAG, "pipeline crash", t)
                        _state.value = failedState(t.message ?: t.toString(), ticket)
                    }
                }
            }
        // A separate timer that does not depend on job. After 60 s, if any fill is still
        // non-terminal, it keeps the phase and marks the state slow.
        scope.launch {
            delay(60_000)
            if (FillJob.isActive) {
                _state.value =
                    _state.value.copy(
                        status = "SLOW ROUTE · STILL CHECKING…",
                        slow = true,
                    )
            }
        }
        return true
    }

    /** Explicit user navigation away — job keeps running in the background. */
    fun requestLeaveUi() {
        Log.i(TAG, "UI left Filling — job continues phase=${_state.value.phase}")
    }

    /**
     * Hands back a DONE or FAILED state once and clears it to idle; it returns null and changes
     * nothing while a run is active or idle.
     */
    fun consumeTerminal(): State? {
        val s = _state.value
        if (s.phase != Phase.DONE && s.phase != Phase.FAILED) return null
        _state.value = State()
        return s
    }

    /** Cancels the job and resets to idle. */
    fun reset() {
        job?.cancel()
        job = null
        _state.value = State()
    }

    /** The FAILED state for [ticket], with [raw]'s reason and next step. */
    private fun failedState(raw: String, ticket: TicketContext): State =
        _state.value.copy(
            phase = Phase.FAILED,
            status = "FAILED",
            fail =
                FillFail(
                    reason = FillFailClassifier.displayReason(raw),
                    action = FillFailClassifier.classify(raw),
                    runnerId = ticket.runner.id,
                    stack = ticket.stack,
                    cheese = ticket.cheese,
                    floor = ticket.floor,
                ),
        )

    private suspend fun runPipeline(ticket: TicketContext) {
        val runner = ticket.runner
        val stack = ticket.stack
        val cheese = ticket.cheese
        val floor = ticket.floor
        val pct = ticket.effectiveCheesePct
        val flPct = ticket.effectiveFloorPct
        var localRunId: String? = null

        // Moves to FAILED; a local run is dropped unless the fill may still land.
        fun fail(raw: String, pending: Boolean = false) {
            val runId = localRunId
            if (!pending && runId != null) LocalRuns.discard(runId)
            runCatching {
                Track.sendFail(
                    runner.mint,
                    runner.chain.ifBlank { "solana" },
                    System.currentTimeMillis() - sendStartedAt,
                    raw,
                    _state.value.phase.name.lowercase(),
                )
            }
            _state.value = failedState(raw, ticket)
        }

        withContext(Dispatchers.IO) { quoteStack(stack) }

        val mint = ticket.mint
        // Stops before sending when the token check fails or the mint is blank; no local run
        // exists yet, so nothing is discarded.
        if (!ButterApi.hasLanviraToken() || mint.isBlank()) {
            return fail(
                if (!ButterApi.hasLanviraToken())
                    "Sign in and GRANT one-tap before SEND — no fake fills."
                else "Missing mint — cannot buy.",
            )
        }

        _state.value = _state.value.copy(phase = Phase.SENDING, status = "SENDING", lane = "ACTION")
        val route = if (runner.isRh) "robinhood" else runner.chain.ifBlank { "solana" }
        val res =
            withContext(Dispatchers.IO) {
                executeBuy(
                    route, mint, stack, pct, flPct, ticket, runner, cheese, floor,
                )
            }

        if (!res.ok) {
            return fail(res.why.orEmpty())
        }

        var positionId = res.positionId
        // A local run is recorded right after a successful send whenever a positive positionId
        // comes back, so a later pending failure still leaves something on screen.
        if (positionId != null && positionId > 0) {
            val reportedEntry = res.avgEntry ?: res.price
            val staged = res.riskStaged
            val armedN = staged?.optInt("armed_n", 0) ?: 0
            val armed = armedN > 0
            // The exact percent is stored only when the effective value differs from the tier's
            // value; for example, tier 50 and effective 50 give null, while effective 60 gives 60.
            val addCh = if (pct != cheese.pct) pct else null
            val origFloorPct = floor.pct
            val addFl =
                if (flPct != null) {
                    val abs = kotlin.math.abs(flPct)
                    // Floors are compared by absolute value; for example, a tier of -20 and an
                    // effective 20 give null, while an effective -30 stores 30.
                    if (origFloorPct != null && kotlin.math.abs(origFloorPct) == abs) null else abs
                } else null
            localRunId =
                LocalRuns.addFromTicket(
                    runner = runner,
                    stack = stack,
                    cheese = cheese,
                    floor = floor,
                    positionId = positionId,
                    entryPrice = reportedEntry,
                    tokenQty = res.qty,
                    riskArmed = armed,
                    cheesePctExact = addCh,
                    floorPctExact = addFl,
                )
                    .id
        }

        var filled: JSONObject? = null
        val status = res.ledgerStatus
        val fillId = res.fillId
        // The && binds first, so this branch skips confirming when no fillId came back, or when
        // the ledger status is terminal but not "failed". In that case the fill is fetched
        // directly when a fillId exists.
        if (fillId == null || status in TradeConfirm.TERMINAL && status != "failed") {
            if (fillId != null) {
                filled =
                    withContext(Dispatchers.IO) {
                        fillById(fillId, mint, route)
                    }
            }
        } else {
            val inFlight = status in TradeConfirm.IN_FLIGHT
            _state.value =
                _state.value.copy(
                    phase = Phase.CONFIRMING,
                    status = if (inFlight) "SENT · CONFIRMING" else "CONFIRMING",
                )
            val settled = withContext(Dispatchers.IO) { awaitFillSettled(fillId) }
            val fl = settled.fill
            when (settled.status) {
                "failed" -> {
                    // Uses the fill's "why" unless it is blank or the literal "null", and
                    // otherwise falls back to the fill JSON or a fixed message.
                    val why = fl?.optString("why").orEmpty()
                    return fail(
                        if (why.isNotBlank() && why != "null") why else (fl?.toString() ?: "Fill failed on chain."),
                    )
                }
                "landed", "priced", "unresolved" -> filled = fl
                else -> {
                    // For statuses not handled above, the recovery lookup is picked by status
                    // group. A positive qty in its result counts as proof that the buy landed.
                    val recovered =
                        withContext(Dispatchers.IO) {
                            when (settled.status) {
                                "seen", "submitted" -> fillJobRunPipelinePos1(mint, route)
                                "timeout", "pending", "unknown", "unpriced" ->
                                    fillJobRunPipelinePos2(mint, route)
                                else -> fillJobRunPipelinePos3(mint, route)
                            }
                        }
                    // A missing qty becomes NaN, so both a null lookup and a missing field take
                    // the failure path.
                    val recQty = recovered?.optDouble("qty", Double.NaN) ?: Double.NaN
                    if (!recQty.isNaN() && recQty > 0) {
                        filled = fl
                    } else {
                        val msg =
                            if (settled.status == "seen" || settled.status == "submitted") {
                                "sent — still confirming on chain. It lands or fails on its own; check the Race in a moment."
                            } else {
                                "unconfirmed — still waiting on chain. Check the Race."
                            }
                        // Passing pending = true keeps the local run, since the fill can still
                        // settle after the pipeline has given up.
                        return fail(msg, pending = true)
                    }
                }
            }
        }

        _state.value = _state.value.copy(phase = Phase.ARMING, status = "ARMING")
        var entry = res.avgEntry ?: res.price
        var qty = res.qty
        // Takes the first positive, finite price from the fill, and otherwise from the response's
        // "ledger" object. It is used only when the send reported no entry.
        val ledgerEntry =
            positiveNum(filled, "price", "avg_price", "fill_price")
                ?: positiveNum(res.raw.optJSONObject("ledger"), "price", "avg_entry")
        if (entry == null) entry = ledgerEntry
        // Ref boxes let pollPosition overwrite the position id, entry and qty; the results are
        // read back right after it returns.
        val pidRef = Ref.ObjectRef<Long?>().apply { element = positionId }
        val entryRef = Ref.ObjectRef<Double?>().apply { element = entry }
        val qtyRef = Ref.ObjectRef<Double?>().apply { element = qty }
        withContext(Dispatchers.IO) {
            pollPosition(pidRef, entryRef, qtyRef, mint, route, ledgerEntry)
        }
        positionId = pidRef.element; entry = entryRef.element; qty = qtyRef.element
        // When polling cleared the entry, the ledger price fills in again.
        entry = entry ?: ledgerEntry
        if (positionId == null || positionId <= 0) {
            return fail("Buy landed but no open position_id — cannot arm cheese/floor.")
        }
        val riskStagedArg = res.riskStaged
        val armResult =
            withContext(Dispatchers.IO) {
                armFill(riskStagedArg, positionId, mint, cheese, floor, runner, route)
            }
        // An arm that has not gone live does not fail the fill: the status shows ARM PENDING, the
        // run is recorded with riskArmed = false, and the pipeline still ends in DONE.
        if (!armResult.ok) {
            _state.value = _state.value.copy(status = "ARM PENDING")
            Log.w(TAG, "arm not yet live pid=$positionId why=${armResult.why}")
        }
        val addedCheeseObj = if (pct != cheese.pct) pct else null
        val floorPct = floor.pct
        val addedFloorObj =
            if (flPct != null) {
                val abs = kotlin.math.abs(flPct)
                if (floorPct != null && kotlin.math.abs(floorPct) == abs) null else abs
            } else null
        // Records the run with the position and entry as they stand after polling and arming; its
        // id and cost feed the DONE state and the analytics.
        val run =
            LocalRuns.addFromTicket(
                runner = runner,
                stack = stack,
                cheese = cheese,
                floor = floor,
                positionId = positionId,
                entryPrice = entry,
                tokenQty = qty,
                riskArmed = armResult.ok,
                cheesePctExact = addedCheeseObj,
                floorPctExact = addedFloorObj,
            )
        LastTicket.save(stack, cheese, floor, runner.isRh)
        runCatching {
            val chain = runner.chain.ifBlank { "solana" }
            Track.sendOk(
                runner.mint,
                chain,
                System.currentTimeMillis() - sendStartedAt,
                run.costUsd,
                run.stakeSol,
                null,
            )
        }
        InterruptQueue.markFillCompleted()
        _state.value =
            _state.value.copy(
                phase = Phase.DONE,
                status = "YOU ARE IN",
                ticket = ticket,
                runId = run.id,
                runIdHint = run.id.removePrefix("P-").removePrefix("L-"),
            )
    }

    /**
     * entry_origin and off_clock both depend on secondsLeft <= 0, and a null floor percent is
     * written as JSON null.
     */
    fun runnerSnapshot(runner: Runner, cheese: Cheese, floor: Floor, chain: String): JSONObject =
        JSONObject()
            .put("cheese_label", cheese.label)
            .put("cheese_pct", cheese.pct)
            .put("floor_label", floor.label)
            .put("floor_pct", floor.pct ?: JSONObject.NULL)
            .put("symbol", runner.symbol)
            .put("offer_id", runner.id)
            .put("entry_origin", if (runner.secondsLeft <= 0) "offclock" else "pit")
            .put("off_clock", runner.secondsLeft <= 0)
            .put("chain", chain)

    /**
     * Blocks the calling thread for up to 8 polls 1.5 s apart, about 12 s in all. It returns early
     * when the staged response already shows armed rules or "already_protected", or when it staged
     * no rules at all.
     */
    fun awaitServerArm(pid: Long, staged: JSONObject): RiskArm.Result {
        if (staged.optInt("armed_n", 0) > 0) return RiskArm.Result(true, null, staged.optInt("armed_n"))
        if (staged.optString("skipped") == "already_protected")
            return RiskArm.Result(true, null, 1)
        val stagedArr = staged.optJSONArray("staged")
        if ((stagedArr?.length() ?: 0) == 0)
            return RiskArm.Result(false, "server staged no rules (${staged.optString("skipped")})")
        // optString yields an empty string for a missing key, and the server may send the text
        // "null", so both are dropped here.
        var lastWhy: String? = staged.optString("pending_why")?.takeIf { it.isNotBlank() && it != "null" }
        repeat(8) {
            val live = RiskArm.liveRuleCount(pid)
            if (live > 0) return RiskArm.Result(true, armedN = live)
            // Only a count of exactly zero replaces the reason; a negative count keeps the
            // previous reason and the loop keeps polling.
            if (live == 0) lastWhy = "waiting for entry price"
            Thread.sleep(1500L)
        }
        return RiskArm.Result(false, lastWhy ?: "server has not armed yet")
    }

    /**
     * Returns the first key whose value is present, non-null, finite and above zero. For example,
     * {"price":0,"avg_price":1.5} gives 1.5, and a null object or no match gives null.
     */
    private fun positiveNum(o: JSONObject?, vararg keys: String): Double? {
        if (o == null) return null
        for (k in keys) {
            if (!o.has(k) || o.isNull(k)) continue
            val v = o.optDouble(k, Double.NaN)
            if (!v.isInfinite() && !v.isNaN() && v > 0) return v
        }
        return null
    }
}
