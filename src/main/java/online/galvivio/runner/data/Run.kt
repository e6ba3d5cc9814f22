package online.galvivio.runner.data

import kotlin.math.abs

/**
 * One open position, flat and display-friendly.
 */
data class Run(
    val id: String,
    val symbol: String,
    val name: String,
    val stakeSol: Double,          // entry SOL staked
    val entryPrice: Double,
    val currentPrice: Double,
    val cheese: Cheese,
    val floor: Floor,
    val heldSeconds: Int,
    val series: List<Float>,       // relative prices for the sparkline
    val mint: String = "",         // token mint (or 0x contract)
    val positionId: Long? = null,  // client position id
    val tokenQty: Double? = null,  // token inventory held (qty); worth = tokenQty x price
    val riskArmed: Boolean = false, // whether this position is in the risk loop
    // Wall-clock epoch ms when this position was opened - the clock the run timer ticks from.
    // Defaults to now so a Run without one still shows a ticking timer.
    val openedAtMs: Long = System.currentTimeMillis(),
    // Multichain: the position's chain, its quote currency, the USD mark and the USD-valued money.
    val chain: String = "solana",
    val quoteCcy: String = "SOL",
    val markUsd: Double? = null,
    val valueUsd: Double? = null,
    val costUsd: Double? = null,
    val unrealizedUsd: Double? = null,
    val entryMcapUsd: Double? = null,
    val mcapUsd: Double? = null,
    val priceState: String? = null,
    val usdAsOf: String? = null,
    // Mcap-space bands and the source the ticket carries: "mcap" or "ticket" (the default).
    val cheeseMcapUsd: Double? = null,
    val floorMcapUsd: Double? = null,
    val cheeseSource: String = "ticket",
    // Exact ticket percents (null -> fall back to the snapped cheese.pct / floor.pct).
    val cheesePctExact: Int? = null,
    val floorPctExact: Int? = null,
    // The exact stored trailing-stop keep-fraction and time-stop horizon (minutes).
    val trailKeep: Int? = null,
    val timeStopMin: Int? = null,
) {
    /** The banking pct to show: the exact stored one when set, else the snapped preset. */
    val cheesePctEff: Int get() = cheesePctExact ?: cheese.pct

    /** The LABEL for the takes-at pill: the preset's when there is no differing exact pct, else the label of
     *  the preset matching the exact pct, or "CUSTOM" when none matches. */
    val cheeseLabelEff: String
        get() = when {
            // If more than one preset shares the exact pct, the first entry's label wins.
            cheesePctExact == null || cheesePctExact == cheese.pct -> cheese.label
            else -> Cheese.entries.firstOrNull { it.pct == cheesePctExact }?.label ?: "CUSTOM"
        }

    /** Floor magnitude to show (positive): the exact stored one, else the snapped preset's magnitude. */
    val floorPctEff: Int? get() = floorPctExact ?: floor.pct?.let { abs(it) }

    /** Chain-aware: RH is a 0x contract, not a Solana mint. Falls back to the mint's 0x prefix. */
    val isRh: Boolean
        get() = chain.equals("robinhood", true) ||
            chain.equals("rh", true) ||
            mint.trim().startsWith("0x")
    /** Live PnL vs entry, in percent. NaN when the entry or current price is unknown. */
    val pnlPct: Double
        get() = if (entryPrice > 0.0 && currentPrice > 0.0 && !currentPrice.isNaN())
            ((currentPrice - entryPrice) / entryPrice) * 100.0 else Double.NaN

    /** Current worth in SOL: tokenQty x live price when we hold inventory + have a price; else fall back to
     *  stake x (1 + pnl%), or the bare stake without an entry price. */
    val worthSol: Double
        get() {
            // The local copy lets the null check narrow the value to Double.
            val qty = tokenQty
            // NaN fails a comparison only as false, so the explicit isNaN check keeps NaN out of
            // the product.
            if (qty != null && qty > 0.0 && currentPrice > 0.0 && !currentPrice.isNaN())
                return qty * currentPrice
            return if (entryPrice > 0.0) {
                // When the current price is unknown, pnlPct is NaN, so the stake is returned
                // unchanged instead of NaN. For example, a stake of 2.0 at +50% gives 3.0.
                val pnl = pnlPct.takeUnless { it.isNaN() } ?: 0.0
                stakeSol * (1.0 + pnl / 100.0)
            } else stakeSol
        }

    /**
     * Price where the cheese completes, snapped to the preset. (+200% = 3.0x, +300% = 4.0x.)
     */
    val cheesePrice: Double
        get() = if (entryPrice > 0.0) entryPrice * (1.0 + cheese.pct / 100.0) else 0.0

    /**
     * The floor's trigger price (the -SL%), or null when the floor has no pct or the entry price is unknown.
     */
    val floorPrice: Double?
        get() = floor.pct?.let { if (entryPrice > 0.0) entryPrice * (1.0 + it / 100.0) else null }

    /** 0..100 progress from entry toward the cheese price. */
    val progressToCheese: Float
        get() {
            // NaN needs its own check because NaN <= 0.0 is false and would pass through to the
            // math.
            if (entryPrice <= 0.0 || currentPrice.isNaN() || currentPrice <= 0.0) return 0f
            val target = cheesePrice - entryPrice
            // A cheese pct of zero or less leaves no distance to cover, so this avoids dividing by
            // zero or by a negative target.
            if (target <= 0.0) return 0f
            // Entry 1.0 with cheese.pct 200 gives cheesePrice 3.0 and target 2.0, so a current
            // price of 2.0 shows 50. Prices below entry clamp to 0 and prices past the cheese
            // clamp to 100.
            return (((currentPrice - entryPrice) / target) * 100.0).coerceIn(0.0, 100.0).toFloat()
        }

    /** PnL% vs entry, floored at 0 (0 when unknown). */
    val peakPnlPct: Double get() = pnlPct.takeUnless { it.isNaN() }?.coerceAtLeast(0.0) ?: 0.0

    /** True when the run has a real entry price. */
    val hasLedgerEntry: Boolean get() = entryPrice > 0.0

    // The run's session P&L: its unrealized USD P&L.
    val sessionPnlUsd: Double? get() = unrealizedUsd
}
