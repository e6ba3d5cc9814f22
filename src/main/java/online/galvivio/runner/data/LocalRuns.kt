package online.galvivio.runner.data

import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Returns the value for [key] as a Double, or null when missing, JSON null or not a number. */
internal fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    // Non-numeric values come back as NaN, which maps to null.
    val value = optDouble(key, Double.NaN)
    return if (value.isNaN()) null else value
}

/**
 * Runs the user actually opened in-app. Starts CLEAN — no rounds, no
 * cheese disks on first launch. Opening a ticket appends a [Run] here,
 * which the Slide board renders instead of seeded mock disks.
 *
 * Live rows use `P-<positionId>` or `L-<uuid8>` and carry [Run.mint] for
 * matching against the server ledger.
 */
object LocalRuns {

    // Mock trials are an opt-in demo only — fresh installs start with NO local rounds.
    @Volatile
    private var useMockSeed: Boolean = false
    /**
     * The lock guards compound changes to _open together with useMockSeed. The closed-run maps
     * rely on their own concurrent types.
     */
    private val lock = Any()
    private val _open = CopyOnWriteArrayList<Run>()
    private val _closed = ConcurrentHashMap<String, Pair<Run, Outcome>>()
    private val _closedOrder = CopyOnWriteArrayList<String>()
    private val _closedAt = ConcurrentHashMap<String, Long>()

    private fun optDoubleOrNull(o: JSONObject, key: String): Double? = o.optDoubleOrNull(key)

    /** Display list for the Slide: real local runs, else mock slides (dev). */
    fun snapshot(): List<Run> = synchronized(lock) {
        // Mock runs are shown without being copied into _open. Edits go through ensureMaterialized
        // first.
        if (_open.isNotEmpty()) _open.toList() else if (useMockSeed) Mock.openRuns else emptyList()
    }

    /** Closed runs this session, newest first. */
    fun closedLog(): List<ClosedRow> =
        _closedOrder.mapNotNull { id ->
            _closed[id]?.let { ClosedRow(it.first, it.second) }
        }

    /**
     * "Your record" from THIS device's exit log only. The streak counts the
     * newest consecutive cheesed runs; tier is derived from completed runs
     * alone, with SEWER_RAT as the floor.
     */
    fun localRat(handle: String): Rat {
        val rows = closedLog()
        // closedLog is newest first, so the streak ends at the first non-CHEESED close.
        val streak = rows.takeWhile { it.outcome == Outcome.CHEESED }.size
        val runs = rows.size
        // The last declared tier whose threshold is met wins. If none is met, the tier is
        // SEWER_RAT.
        val tier = Tier.entries.lastOrNull { runs >= it.runs } ?: Tier.SEWER_RAT
        val name = handle.trim().ifBlank { "unclaimed" }
        // Stable numeric id from the handle (UI-only identifier, not an account).
        val id = (name.hashCode() and 0x7FFFFFFF).coerceAtLeast(1)
        return Rat(name, id, tier, streak, 0.0, 1.0)
    }

    /** Store a server-settled activity row (view-only; already on the server). */
    fun ingestClosed(run: Run, outcome: Outcome) {
        _closedAt.putIfAbsent(run.id, System.currentTimeMillis())
        // Repeats are ignored entirely. The first close time and first outcome are kept, and the
        // id enters the newest-first order only once.
        if (_closed.putIfAbsent(run.id, run to outcome) == null) _closedOrder.add(0, run.id)
    }

    /** When a round closed on this device (ms epoch), or 0 if unknown. */
    fun closedAtMs(id: String): Long = _closedAt[id] ?: 0L

    fun rememberClosed(id: String, run: Run, outcome: Outcome) {
        _closedAt.putIfAbsent(id, System.currentTimeMillis())
        // On a repeat, the outcome is overwritten but the original close time and log position
        // stay.
        if (_closed.putIfAbsent(id, run to outcome) == null) _closedOrder.add(0, id)
        else _closed[id] = run to outcome
    }

    /** Replace the open runs with [runs] (e.g. from the provider's ledger) and drop the mock seed. */
    fun replaceOpen(runs: List<Run>) = synchronized(lock) {
        _open.clear()
        _open.addAll(runs)
        useMockSeed = false
    }

    /**
     * Append a cheese from a just-opened ticket. [positionId]/[entryPrice]/[tokenQty]
     * come from the ledger when known. Replaces any existing run for the same
     * mint (one hold per token) and keeps at most 12 open runs.
     */
    fun addFromTicket(
        runner: Runner,
        stack: Double,
        cheese: Cheese,
        floor: Floor,
        positionId: Long? = null,
        entryPrice: Double? = null,
        tokenQty: Double? = null,
        riskArmed: Boolean = false,
        cheesePctExact: Int? = null,
        floorPctExact: Int? = null,
    ): Run {
        // A null or non-positive entry is stored as 0, and the current price then comes from
        // runner.lastPrice.
        val e = if (entryPrice != null && entryPrice > 0.0) entryPrice else 0.0
        // Flat placeholder series until live prices arrive.
        val series = runner.priceSeries.ifEmpty { listOf(0.5f, 0.5f) }
        // Without a ledger id, the key is "L-" plus the first 8 UUID characters.
        val id = if (positionId != null) "P-$positionId" else "L-${UUID.randomUUID().toString().take(8)}"
        val run = Run(
            id = id,
            symbol = runner.symbol,
            name = runner.name,
            stakeSol = stack,
            entryPrice = e,
            currentPrice = if (e > 0.0) e else (runner.lastPrice ?: 0.0),
            cheese = cheese,
            floor = floor,
            heldSeconds = 0,
            series = series,
            mint = runner.mint.ifBlank { runner.id.substringAfter("|", "") },
            positionId = positionId,
            tokenQty = tokenQty,
            riskArmed = riskArmed,
            openedAtMs = System.currentTimeMillis(),
            chain = if (runner.isRh) "robinhood" else runner.chain.ifBlank { "solana" },
            quoteCcy = runner.quoteCcy.ifBlank { if (runner.isRh) "ETH" else "SOL" },
            cheesePctExact = cheesePctExact,
            floorPctExact = floorPctExact,
        )
        synchronized(lock) {
            // Keeps demo rows before adding a real one, so the seed does not vanish from the
            // board.
            if (useMockSeed && _open.isEmpty()) _open.addAll(Mock.openRuns)
            useMockSeed = false
            // One hold per trial per mint — replace any stale row for this token.
            _open.removeAll { it.mint.isNotBlank() && it.mint == run.mint }
            _open.add(0, run)
            // New runs go to the front, so the cap drops the oldest.
            while (_open.size > 12) _open.removeAt(_open.lastIndex)
        }
        return run
    }

    /** Adopt cheese/floor levels from the server for the open run [id], marking it server-sourced. */
    fun setCheeseFloorFromServer(id: String, cheese: Cheese, floor: Floor): Run? =
        synchronized(lock) {
            val i = _open.indexOfFirst { it.id == id }
            if (i < 0) return null
            val updated = _open[i].copy(cheese = cheese, floor = floor, cheeseSource = "server")
            _open[i] = updated
            updated
        }

    /**
     * Adopt trail + time-stop terms from the server; null cheese/floor
     * percentages keep the run's current exact values.
     */
    fun setTailCurfewFromServer(
        id: String,
        trailKeep: Int?,
        timeStopMin: Int?,
        cheesePct: Int? = null,
        floorPct: Int? = null,
    ): Run? =
        synchronized(lock) {
            val i = _open.indexOfFirst { it.id == id }
            if (i < 0) return null
            val updated = _open[i].copy(
                cheesePctExact = cheesePct ?: _open[i].cheesePctExact,
                floorPctExact = floorPct ?: _open[i].floorPctExact,
                trailKeep = trailKeep,
                timeStopMin = timeStopMin,
            )
            _open[i] = updated
            updated
        }

    /** Range tap on the cheese line — local client-side only. */
    fun updateCheese(id: String, cheese: Cheese): Run? =
        synchronized(lock) {
            ensureMaterialized()
            val i = _open.indexOfFirst { it.id == id }
            if (i < 0) return null
            val updated = _open[i].copy(cheese = cheese)
            _open[i] = updated
            updated
        }

    /** Toggle risk guard (SL/TP) for an open run. */
    fun markRiskArmed(id: String, armed: Boolean = true): Run? =
        synchronized(lock) {
            val i = _open.indexOfFirst { it.id == id }
            if (i < 0) return null
            val updated = _open[i].copy(riskArmed = armed)
            _open[i] = updated
            updated
        }

    /** Attach ledger positionId + entry + qty to a local run. */
    fun attachLedger(id: String, positionId: Long?, entryPrice: Double?, tokenQty: Double?): Run? =
        synchronized(lock) {
            val i = _open.indexOfFirst { it.id == id }
            if (i < 0) return null
            val r = _open[i]
            // Re-key to the ledger identity `P-<positionId>` when known.
            val key = if (positionId != null) "P-$positionId" else r.id
            val posId = positionId ?: r.positionId
            val basis = if (entryPrice != null && entryPrice > 0.0) entryPrice else r.entryPrice
            val last = if (entryPrice != null && entryPrice > 0.0) entryPrice else r.currentPrice
            val updated = r.copy(
                id = key,
                entryPrice = basis,
                currentPrice = last,
                positionId = posId,
                tokenQty = tokenQty ?: r.tokenQty,
            )
            _open[i] = updated
            updated
        }

    /**
     * Mirror the provider's open-position ledger [byMint]. Rows missing from
     * the ledger close only if their mint is in [confirmGone]; otherwise they
     * are kept. Ledger holds with no local row become new rows. Returns the
     * runs closed in this pass.
     */
    fun reconcileLedger(
        byMint: Map<String, JSONObject>,
        confirmGone: Set<String> = emptySet(),
    ): List<Pair<Run, Outcome>> = synchronized(lock) {
        ensureMaterialized()
        useMockSeed = false
        val closed = mutableListOf<Pair<Run, Outcome>>()
        val next = mutableListOf<Run>()
        val present = HashSet<String>()

        // Pass 1 — existing rows matched to the ledger, updated in place.
        for (r in _open) {
            val mint = r.mint
            // Blank-mint runs are not carried into next, so a reconcile drops them without
            // recording a close.
            if (mint.isBlank()) continue
            val row = byMint[mint] ?: run {
                if (mint !in confirmGone) {
                    next.add(r) // keep — not confirmed gone
                } else {
                    val outcome = when {
                        // A run the ledger confirms gone counts as CHEESED at 85% of its cheese
                        // target (cheese 20% → pnl of 17% or more). A NaN pnl always falls through
                        // to BAILED.
                        !r.pnlPct.isNaN() && r.pnlPct >= r.cheese.pct * 0.85 -> Outcome.CHEESED
                        r.floor.pct != null && !r.pnlPct.isNaN() && r.pnlPct <= r.floor.pct -> Outcome.SNAPPED
                        else -> Outcome.BAILED
                    }
                    rememberClosed(r.id, r, outcome)
                    closed.add(r to outcome)
                }
                continue
            }
            val avg = row.optDouble("avg_entry", Double.NaN)
            val qty = row.optDouble("qty", Double.NaN)
            // The ledger id may arrive as a string or a number. The has() check stops optLong's
            // default of 0 from becoming "P-0".
            val posId = row.optString("id").toLongOrNull()
                ?: row.optLong("id").takeIf { row.has("id") }
            val entry = if (!avg.isNaN() && avg > 0) avg else r.entryPrice
            val q = if (!qty.isNaN() && qty > 0) qty else r.tokenQty
            // The stake is recomputed from the ledger. For example, qty 1000 at entry 0.002 gives
            // 2.0.
            val stake = if (q != null && entry > 0) q * entry else r.stakeSol
            val chain0 = row.optString("chain").ifBlank { r.chain }
            val chain = when {
                chain0.equals("robinhood", ignoreCase = true) ||
                    chain0.equals("rh", ignoreCase = true) -> "robinhood"
                mint.startsWith("0x") -> "robinhood"
                else -> r.chain.ifBlank { "solana" }
            }
            val usdCost = optDoubleOrNull(row, "cost_usd")
            val usdValue = optDoubleOrNull(row, "value_usd")
            val usdMark = optDoubleOrNull(row, "mark_usd")
            val usdUnreal = optDoubleOrNull(row, "unrealized_usd")
            val entryMcap = optDoubleOrNull(row, "entry_mcap_usd")
            val mcapUsd = optDoubleOrNull(row, "mcap_usd")
            // org.json's optString renders JSON null as the text "null", so that text is treated
            // as absent.
            val priceState = row.optString("price_state").takeIf { it.isNotBlank() && it != "null" }
            val usdAsOf = row.optString("usd_as_of").takeIf { it.isNotBlank() && it != "null" }
            // Cached identity only when this run still has a blank or mint-prefix placeholder symbol.
            val cached = TokenNames.lookup(mint)?.takeIf {
                // A cached name replaces only a blank symbol or the six-character mint
                // placeholder, never a real symbol.
                r.symbol.isBlank() || r.symbol.equals(mint.take(6), true)
            }
            next.add(
                r.copy(
                    id = posId?.let { "P-$it" } ?: r.id,
                    symbol = cached?.symbol ?: r.symbol,
                    name = cached?.name ?: r.name,
                    stakeSol = stake,
                    entryPrice = entry,
                    currentPrice = if (r.currentPrice > 0) r.currentPrice else entry,
                    positionId = posId ?: r.positionId,
                    tokenQty = q,
                    chain = chain,
                    quoteCcy = if (chain == "robinhood") "ETH" else r.quoteCcy.ifBlank { "SOL" },
                    markUsd = usdMark ?: r.markUsd,
                    valueUsd = usdValue ?: r.valueUsd,
                    costUsd = usdCost ?: r.costUsd,
                    unrealizedUsd = usdUnreal ?: r.unrealizedUsd,
                    entryMcapUsd = entryMcap ?: r.entryMcapUsd,
                    mcapUsd = mcapUsd ?: r.mcapUsd,
                    priceState = priceState ?: r.priceState,
                    usdAsOf = usdAsOf ?: r.usdAsOf,
                ),
            )
            present.add(mint)
        }

        // Pass 2 — server holds with no local row yet (new trial) become rows.
        for ((mint, row) in byMint) {
            if (mint in present) continue
            val avg = row.optDouble("avg_entry", Double.NaN)
            val qty = row.optDouble("qty", Double.NaN)
            // Ledger rows without a positive qty do not become runs.
            if (qty.isNaN() || qty <= 0) continue
            val e = if (!avg.isNaN() && avg > 0) avg else 0.0
            val posId = row.optString("id").toLongOrNull()
                ?: row.optLong("id").takeIf { row.has("id") }
            val cached = TokenNames.lookup(mint)
            val sym = row.optString("symbol").ifBlank { cached?.symbol ?: mint.take(6).uppercase() }
            val nm = row.optString("name").ifBlank { cached?.name ?: sym }
            // Only server-supplied symbols are cached. Fallback symbols are never remembered.
            if (row.optString("symbol").isNotBlank()) {
                TokenNames.remember(
                    mint,
                    row.optString("symbol"),
                    row.optString("name"),
                    false,
                    row.optString("image").takeIf { it.isNotBlank() },
                )
            }
            val chain0 = row.optString("chain")
            val chain = when {
                chain0.equals("robinhood", true) || chain0.equals("rh", true) -> "robinhood"
                mint.startsWith("0x") -> "robinhood"
                else -> "solana"
            }
            val openedMs = row.optString("opened_at").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
                ?: System.currentTimeMillis()
            next.add(
                Run(
                    id = posId?.let { "P-$it" } ?: "L-${mint.take(8)}",
                    symbol = sym,
                    name = nm,
                    stakeSol = qty * e,
                    entryPrice = e,
                    currentPrice = e,
                    cheese = Cheese.WEDGE,
                    floor = Floor.STEADY,
                    heldSeconds = 0,
                    series = listOf(0.5f, 0.5f),
                    mint = mint,
                    positionId = posId,
                    tokenQty = qty,
                    riskArmed = false,
                    openedAtMs = openedMs,
                    chain = chain,
                    quoteCcy = if (chain == "robinhood") "ETH" else "SOL",
                    markUsd = optDoubleOrNull(row, "mark_usd"),
                    valueUsd = optDoubleOrNull(row, "value_usd"),
                    costUsd = optDoubleOrNull(row, "cost_usd"),
                    unrealizedUsd = optDoubleOrNull(row, "unrealized_usd"),
                    entryMcapUsd = optDoubleOrNull(row, "entry_mcap_usd"),
                    mcapUsd = optDoubleOrNull(row, "mcap_usd"),
                    priceState = row.optString("price_state").takeIf { it.isNotBlank() && it != "null" },
                    usdAsOf = row.optString("usd_as_of").takeIf { it.isNotBlank() && it != "null" },
                    cheeseSource = "unknown",
                ),
            )
        }

        // Exact mirror of the provider's open-position ledger.
        _open.clear()
        // Matched rows keep their order and new ledger holds follow them.
        _open.addAll(next)
        return closed
    }

    /** Open run by id, else a run closed this session. */
    fun get(id: String): Run? = snapshot().find { it.id == id } ?: _closed[id]?.first

    /** Previously-resolved outcome if [id] already settled this session. */
    fun closedOutcome(id: String): Outcome? =
        if (snapshot().any { it.id == id }) null else _closed[id]?.second

    /** Drop an open run without recording a close. */
    fun discard(id: String): Boolean = synchronized(lock) {
        ensureMaterialized()
        _open.removeAll { it.id == id }
    }

    /** Close an open run, recording [outcome]. */
    fun remove(id: String, outcome: Outcome = Outcome.BAILED) = synchronized(lock) {
        ensureMaterialized()
        // The close is recorded before removal. An unknown id records nothing.
        _open.find { it.id == id }?.let { rememberClosed(id, it, outcome) }
        _open.removeAll { it.id == id }
        useMockSeed = false
    }

    /** Close every open run with [outcome]. */
    fun clearAll(outcome: Outcome = Outcome.BAILED) = synchronized(lock) {
        _open.forEach { r -> rememberClosed(r.id, r, outcome) }
        _open.clear()
        useMockSeed = false
    }

    /** Distinct non-blank mints of the open runs. */
    fun openMints(): List<String> = snapshot().map { it.mint }.filter { it.isNotBlank() }.distinct()

    /**
     * Apply live prices by mint. Advances held time by one second, swings the
     * disk and the mini-chart by actual price, and never moves the levels.
     * Returns cheeses + floor-snaps.
     */
    fun applyLivePrices(closes: Map<String, Double>): List<Pair<Run, Outcome>> = synchronized(lock) {
        ensureMaterialized()
        if (_open.isEmpty()) return@synchronized emptyList()
        val changes = mutableListOf<Pair<Run, Outcome>>()
        val next = _open.map { r ->
            val close = closes[r.mint]
            // A missing, zero, negative or NaN close keeps the previous price.
            val last = if (close != null && close > 0.0) close else r.currentPrice
            // Adds one second per call, so held time is accurate only if this runs once a second.
            val held = r.heldSeconds + 1
            // pnl is NaN when there is no entry price or the last price is NaN, for example after
            // clearLiveMarks.
            val pct = if (r.entryPrice > 0 && last > 0 && !last.isNaN()) {
                (last - r.entryPrice) / r.entryPrice * 100.0
            } else Double.NaN
            // Append the real mark so the mini-chart swings with the market.
            val point = if (!pct.isNaN()) ((pct / 100.0 * 0.4).toFloat() + 0.5f).coerceIn(0.05f, 0.95f) else null
            val updated = r.copy(
                currentPrice = last,
                heldSeconds = held,
                series = if (close != null && point != null) (r.series + point).takeLast(48) else r.series,
            )
            when {
                // Cheese is checked before floor, so a run can report only one outcome per tick.
                // Runs are only reported here and stay open.
                !updated.pnlPct.isNaN() && updated.pnlPct >= r.cheese.pct -> changes.add(updated to Outcome.CHEESED)
                r.floor.pct != null && !updated.pnlPct.isNaN() && updated.pnlPct <= r.floor.pct ->
                    changes.add(updated to Outcome.SNAPPED)
            }
            updated
        }
        _open.clear(); _open.addAll(next); useMockSeed = false
        changes
    }

    /** Clear live marks — every open run's current price becomes NaN. */
    fun clearLiveMarks(): Unit = synchronized(lock) {
        if (_open.isEmpty()) return@synchronized
        val next = _open.map { r -> r.copy(currentPrice = Double.NaN) }
        _open.clear(); _open.addAll(next)
    }

    /** no fake single-leg drift — disk moves only from applyLivePrices(closes). */
    @Deprecated("Use applyLivePrices — random drift removed", ReplaceWith("applyLivePrices(emptyMap())"))
    fun tick(): List<Pair<Run, Outcome>> = applyLivePrices(emptyMap())

    /**
     * Turns the demo seed into real rows once, so edits act on the list the board displays.
     */
    private fun ensureMaterialized() {
        if (_open.isEmpty() && useMockSeed) {
            _open.addAll(Mock.openRuns)
            useMockSeed = false
        }
    }

    data class ClosedRow(val run: Run, val outcome: Outcome) {
        val pnlSol: Double get() = run.worthSol - run.stakeSol
        val meta: String get() {
            // For example, 125 seconds shows as "2m 5s".
            val t = if (run.heldSeconds >= 60) "${run.heldSeconds / 60}m ${run.heldSeconds % 60}s" else "${run.heldSeconds}s"
            return "${run.cheese.label} · $t"
        }
    }
}
