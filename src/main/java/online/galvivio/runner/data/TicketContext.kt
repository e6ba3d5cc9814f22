package online.galvivio.runner.data

data class TicketContext(
    val runner: Runner,
    val stack: Double = 0.5,
    val cheese: Cheese = Cheese.WEDGE,
    val floor: Floor = Floor.STEADY,
    val chosen: Boolean = false,
    // Custom knobs; null reads route through the preset enum.
    val cheesePctOverride: Int? = null,
    val floorPctOverride: Int? = null,
    val trailKeep: Int? = null,
    val timeStopMin: Int? = null,
    // Set when this fire is a REBASE of a withdrawn position.
    val rebase: Boolean = false,
    // Set when this fire is a TOP-UP into a live lot.
    val topUpOf: Long? = null,
) {
    /**
     * A custom cheese percentage replaces the preset's; the preset applies only when no override
     * is set.
     */
    val effectiveCheesePct: Int get() = cheesePctOverride ?: cheese.pct
    /**
     * Both branches give floorPctOverride when it is set and floor.pct otherwise.
     */
    val effectiveFloorPct: Int? get() =
        if (cheesePctOverride != null || floorPctOverride != null) floorPctOverride ?: floor.pct
        else floor.pct
    /**
     * A blank mint falls back to the text after the first "|" in the id, or to an empty string
     * when the id has no "|".
     */
    val mint: String get() = runner.mint.ifBlank { runner.id.substringAfter("|", "") }

    /** Overlay a live sample onto the held runner. Live wins field-by-field
        where it has a value; the sample is ignored when its mint differs
        from ours, or when neither its id nor its mint matches. */
    fun withLive(live: Runner?): TicketContext {
        if (live == null) return this
        // Two known mints that differ mean a different token, even if the ids match.
        if (live.mint.isNotBlank() && mint.isNotBlank() && live.mint != mint) return this
        if (live.id != runner.id && live.mint != mint) return this
        // Nullable live fields fall back to held values, but secondsLeft, nowPct, sniff and the
        // other plain assignments always take the live value. A fallback live symbol never
        // replaces the held symbol or name.
        return copy(runner = runner.copy(
            symbol = if (live.symbolFallback || live.symbol.isBlank()) runner.symbol else live.symbol,
            symbolFallback = if (live.symbolFallback || live.symbol.isBlank()) runner.symbolFallback else false,
            name = if (live.symbolFallback || live.name.isBlank()) runner.name else live.name,
            lastPrice = live.lastPrice ?: runner.lastPrice,
            entryPrice = live.entryPrice ?: runner.entryPrice,
            priceSeries = live.priceSeries.ifEmpty { runner.priceSeries },
            secondsLeft = live.secondsLeft, nowPct = live.nowPct,
            sniff = live.sniff, breed = live.breed, pack = live.pack,
            sentCount = live.sentCount, form = live.form,
            bigRats = live.bigRats,
            mcap = live.mcap ?: runner.mcap,
            priceUsd = live.priceUsd ?: runner.priceUsd,
            mcapAsOf = live.mcapAsOf ?: runner.mcapAsOf,
            mcapUsd = live.mcapUsd ?: runner.mcapUsd,
            quoteMint = live.quoteMint ?: runner.quoteMint,
            quoteSymbol = live.quoteSymbol ?: runner.quoteSymbol,
            quoteCcy = if (live.quoteCcy.isBlank()) runner.quoteCcy else live.quoteCcy,
            chain = if (live.chain.isBlank()) runner.chain else live.chain,
            displayUnit = live.displayUnit ?: runner.displayUnit,
            priceState = live.priceState ?: runner.priceState,
            usdAsOf = live.usdAsOf ?: runner.usdAsOf,
            firedAt = live.firedAt ?: runner.firedAt,
            breachAt = live.breachAt ?: runner.breachAt,
        ))
    }
}
