package online.galvivio.runner.data

/**
 * One row of runner data; every field after secondsLeft has a default, so only the core fields
 * must be passed. With the default chain "solana" and empty mint, isRh is false; it turns true for
 * chain "robinhood" or "rh" in any case, or for a mint starting with "0x" after trimming.
 * markPrice prefers lastPrice and falls back to entryPrice, so a row that never got a live price
 * still shows its entry price. mcapLine hands the quote-denominated mcap to Fmt.mcapLine when
 * mcapUsd is null, with the same priceState and quote fields in both cases. Equality and hashCode
 * cover every field, including the whole priceSeries list.
 */
data class Runner(
    val id: String,
    val symbol: String,
    val name: String,
    val sniff: Int,
    val breed: Breed,
    /** Relative age hint. */
    val ageLabel: String,
    val sentCount: Int,
    val form: Form,
    val pack: Int,
    val bigRats: Int,
    val poison: String,
    val lp: String,
    val priceSeries: List<Float>,
    val nowPct: Float,                     // where "now" sits in the chart
    val firedAtPct: Float,                 // where the fire happened in the chart
    val secondsLeft: Int,
    val mint: String = "",                 // token mint; "" until populated
    val lastPrice: Double? = null,         // latest price; null until populated
    val entryPrice: Double? = null,        // price snapshot at entry
    val mcap: Double? = null,              // mcap in the quote currency
    val mcapAsOf: Long? = null,            // when mcap was sampled
    // --- USD-first display fields, all nullable ---
    val priceUsd: Double? = null,          // per-1 display price in USD
    val mcapUsd: Double? = null,           // mcap in USD
    val mcapUsdAtFire: Double? = null,     // mcap in USD at the moment we fired
    val priceUsdAtFire: Double? = null,    // per-1 price in USD at the moment we fired
    val pctSinceFire: Double? = null,      // % change since the fire
    val quoteMint: String? = null,         // mint of the quote currency
    val quoteSymbol: String? = null,       // symbol of that quote
    val displayUnit: String? = null,
    val priceState: String? = null,
    val usdAsOf: String? = null,           // raw timestamp string of the USD price
    // --- chain envelope ---
    val chain: String = "solana",
    val quoteCcy: String = "SOL",          // ticker labelling the money fields
    // --- row/detail fields ---
    val firedAt: String? = null,           // null if never fired
    val breachAt: String? = null,          // null if still running
    val holders: Long? = null,
    val holdersDelta5m: Int? = null,
    val sentRats: Int? = null,
    val racingN: Int? = null,
    val launchpad: String? = null,
    val dexName: String? = null,
    val pairLabel: String? = null,
    val gateNames: List<String> = emptyList(),
    // --- model identity ---
    val formBuildId: String? = null,
    // --- envelope band: normalized breach/now heights plus seconds on the axis; null when absent ---
    val bandBreachPct: Float? = null,
    val bandNowPct: Float? = null,
    val bandAxisSec: Float? = null,
    val hot: Boolean = false,
    val symbolFallback: Boolean = false,   // symbol is a stand-in, not an authored ticker
    // Lifetime appearance index; null when unknown.
    val appearanceN: Int? = null,
    // Token creation time (ms-epoch); null when unknown.
    val tokenMintedAtMs: Long? = null,
    // --- LP state panel fields ---
    // lpQuoteUi is the LP backing in quote units labelled by lpQuoteSymbol;
    // lpUsd is its USD value; lpMcapPct is LP/mcap as a percent.
    val lpQuoteUi: Double? = null,
    val lpQuoteSymbol: String? = null,
    val lpUsd: Double? = null,
    val lpMcapPct: Double? = null,
    val lpTrusted: Boolean? = null,
) {
    /** Same as `hot`. */
    val isHot: Boolean get() = hot

    /** Swarm-breed row. */
    val isRare: Boolean get() = breed == Breed.SWARM

    /**
     * True for Robinhood rows: flagged by `chain`, or by an EVM-style
     * 0x-prefixed mint.
     */
    val isRh: Boolean get() =
        chain.equals("robinhood", ignoreCase = true) ||
        chain.equals("rh", ignoreCase = true) ||
        mint.trim().startsWith("0x")

    /** Display price — latest price if present, else the entry snapshot. Null when neither available. */
    fun markPrice(): Double? = lastPrice ?: entryPrice

    /**
     * USD-first mcap line for this row. See `Fmt.mcapLine`. Falls back to
     * the quote-denominated `mcap` when `mcapUsd` is null.
     */
    fun mcapLine(): String =
        Fmt.mcapLine(mcapUsd ?: mcap, priceState, quoteSymbol, quoteMint, displayUnit)
}
