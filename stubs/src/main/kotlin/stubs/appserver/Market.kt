// Stand-in for the app's own server, for runs and tests on this machine; not the real service.
// Market side: the token table, the price path kept per token, and what is computed from it
// (research, runner offers, form, trail, tips, signals, live tokens, migrations, search).
package stubs.appserver

import java.time.Instant
import java.util.Random
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** A stable number in 0..1 from a key, for per-token and per-bar variety without state. */
internal fun unit(vararg key: Any): Double {
    var h = 1125899906842597L
    for (k in key) for (c in k.toString()) h = 31 * h + c.code
    h = h xor (h ushr 29)
    h *= -0x40a7b892e31b1a47L
    h = h xor (h ushr 32)
    return (h ushr 11).toDouble() / (1L shl 53).toDouble()
}

class Token(
    val index: Int,
    val mint: String,
    val chain: String,
    val symbol: String,
    val name: String,
    val venue: String,
    val decimals: Int,
    val supply: Double,
    val holders0: Int,
    val mintedAtMs: Long,
    val migratedAtMs: Long?,
) {
    /** Price path: times (ms) and USD prices, every [Market.STEP_MS] plus every moved price. */
    val times = ArrayList<Long>()
    val prices = ArrayList<Double>()
    val price: Double get() = prices.last()
    val mcapUsd: Double get() = price * supply
    /** Holders gained (or lost) per hour. */
    val holdersPerHour: Double = holders0 * (unit(mint, "hold") * 0.3 - 0.05)

    fun priceAt(t: Long): Double {
        var lo = 0
        var hi = times.size - 1
        if (t < times[0]) return prices[0]
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (times[mid] <= t) lo = mid else hi = mid - 1
        }
        return prices[lo]
    }
}

class Market(data: JSONObject, private val startMs: Long) {
    companion object {
        const val STEP_MS = 3_000L
        const val HISTORY_MS = 2 * 3600_000L
        const val MAX_POINTS = 6_000
        const val CYCLE_MS = 300_000L
        const val WINDOW_SEC = 120
    }

    var solUsd: Double = data.getDouble("sol_usd")
    var ethUsd: Double = data.getDouble("eth_usd")
    private val count = data.getJSONArray("tokens").length()
    val tokens: List<Token>
    val gates: List<JSONObject>
    private val wallets: List<String>

    init {
        val arr = data.getJSONArray("tokens")
        tokens = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val price = o.getDouble("price_usd")
            Token(
                index = i,
                mint = o.getString("mint"),
                chain = o.getString("chain"),
                symbol = o.getString("symbol"),
                name = o.getString("name"),
                venue = o.getString("venue"),
                decimals = o.optInt("decimals", if (o.getString("chain") == "robinhood") 18 else 6),
                supply = o.getDouble("mcap_usd") / price,
                holders0 = o.getInt("holders"),
                mintedAtMs = startMs - o.getLong("minted_ago_sec") * 1000,
                migratedAtMs = if (o.has("migrated_ago_sec")) startMs - o.getLong("migrated_ago_sec") * 1000 else null,
            ).also { seedPath(it, price) }
        }
        val g = data.getJSONArray("gates")
        gates = (0 until g.length()).map { g.getJSONObject(it) }
        val w = data.getJSONArray("signal_wallets")
        wallets = (0 until w.length()).map { w.getString(it) }
    }

    /**
     * A seeded walk over the last two hours that ends at the table price: log-returns are drawn
     * forward (with a push up for a minute after each fire of the token's cycle), then laid back
     * from the end price.
     */
    private fun seedPath(t: Token, endPrice: Double) {
        val rnd = Random(t.mint.hashCode().toLong())
        val vol = 0.003 + unit(t.mint, "vol") * 0.006
        val end = startMs / STEP_MS * STEP_MS
        val n = (HISTORY_MS / STEP_MS).toInt()
        val times = LongArray(n) { end - (n - 1 - it) * STEP_MS }
        val rets = DoubleArray(n)
        for (j in 1 until n) {
            val sinceFire = times[j] - lastFire(t, times[j])
            val drift = if (sinceFire in 0 until 60_000) 0.004 * unit(t.mint, "pump", lastFire(t, times[j])) else -0.00005
            rets[j] = drift + rnd.nextGaussian() * vol
        }
        val logs = DoubleArray(n)
        for (j in n - 2 downTo 0) logs[j] = logs[j + 1] - rets[j + 1]
        for (j in 0 until n) {
            t.times.add(times[j])
            t.prices.add(endPrice * exp(logs[j]))
        }
    }

    fun token(mint: String): Token? = tokens.firstOrNull { it.mint.equals(mint.trim(), ignoreCase = true) }

    fun nativeUsd(chain: String): Double = if (chain == "robinhood") ethUsd else solUsd

    fun nativeSymbol(chain: String): String = if (chain == "robinhood") "ETH" else "SOL"

    fun priceNative(t: Token): Double = t.price / nativeUsd(t.chain)

    /** Append the current price as a point once a step has passed. */
    fun tick(now: Long) {
        for (t in tokens) if (now - t.times.last() >= STEP_MS) addPoint(t, now / STEP_MS * STEP_MS, t.price)
    }

    fun setPrice(t: Token, priceUsd: Double, now: Long) {
        addPoint(t, maxOf(now, t.times.last()), priceUsd)
    }

    private fun addPoint(t: Token, at: Long, price: Double) {
        t.times.add(at)
        t.prices.add(price)
        if (t.times.size > MAX_POINTS) {
            t.times.subList(0, t.times.size - MAX_POINTS).clear()
            t.prices.subList(0, t.prices.size - MAX_POINTS).clear()
        }
    }

    fun holdersAt(t: Token, at: Long): Long =
        (t.holders0 + t.holdersPerHour * (at - startMs) / 3600_000.0).toLong().coerceAtLeast(1)

    // ---- research

    fun status(now: Long): JSONObject {
        val venues = JSONObject()
        for (t in tokens) venues.put(t.venue, venues.optInt(t.venue) + 1)
        return JSONObject()
            .put("ok", true)
            .put("pairs", tokens.size)
            .put("pair_count", tokens.size)
            .put("status", JSONObject().put("pairs", tokens.size).put("venues", venues)
                .put("uptime_sec", (now - startMs) / 1000))
    }

    fun bars(t: Token, tfSec: Int, limit: Int, now: Long): JSONArray {
        val tf = tfSec * 1000L
        val last = now / tf
        val rows = JSONArray()
        var i = t.times.binarySearch(now - limit * tf).let { if (it < 0) -it - 1 else it }
        for (b in last - limit + 1..last) {
            val from = b * tf
            val to = from + tf
            val open = t.priceAt(from - 1)
            var high = open
            var low = open
            var close = open
            while (i < t.times.size && t.times[i] < from) i++
            while (i < t.times.size && t.times[i] < to) {
                val p = t.prices[i]
                if (p > high) high = p
                if (p < low) low = p
                close = p
                i++
            }
            val move = abs(close / open - 1.0)
            val volume = t.mcapUsd * 0.0004 * tfSec / 3.0 * (0.4 + unit(t.mint, b)) * (1.0 + 40.0 * move)
            rows.put(
                JSONObject()
                    .put("time", from / 1000)
                    .put("open", open).put("high", high).put("low", low).put("close", close)
                    .put("volume", volume)
                    .put("forming", to > now)
                    .put("holders", holdersAt(t, minOf(to, now)))
            )
        }
        return rows
    }

    /** The mark frame: the forming 3 s bar plus the token's live figures. */
    fun mark(t: Token, now: Long): JSONObject =
        bars(t, 3, 1, now).getJSONObject(0)
            .put("mint", t.mint)
            .put("price_usd", t.price)
            .put("close_native", priceNative(t))
            .put("mcap_usd", t.mcapUsd)

    fun fx(): JSONObject = JSONObject().put("sol_usd", solUsd).put("eth_usd", ethUsd)
        .put("SOL", solUsd).put("ETH", ethUsd)

    private fun windowVolume(t: Token, now: Long): Double {
        val rows = bars(t, 3, 100, now)
        return (0 until rows.length()).sumOf { rows.getJSONObject(it).getDouble("volume") }
    }

    fun liveTokens(topN: Int, now: Long): JSONObject {
        val growthRank = tokens.sortedBy { it.holdersPerHour / it.holders0 }
        val out = JSONObject()
        val rows = tokens.map { t ->
            t to JSONObject()
                .put("contractaddress", t.mint)
                .put("symbol", t.symbol)
                .put("name", t.name)
                .put("chain", t.chain)
                .put("age_seconds", (now - t.mintedAtMs) / 1000.0)
                .put("window_total_volume", windowVolume(t, now))
                .put("holder_growth_pct_rank_window", 100.0 * growthRank.indexOf(t) / (tokens.size - 1).coerceAtLeast(1))
                .put("holders", holdersAt(t, now))
                .put("price_usd", t.price)
                .put("mcap_usd", t.mcapUsd)
        }.sortedByDescending { it.second.getDouble("window_total_volume") }.take(topN)
        for ((t, o) in rows) {
            val arr = out.optJSONArray(t.venue) ?: JSONArray().also { out.put(t.venue, it) }
            arr.put(o)
        }
        return out
    }

    fun migrations(n: Int): JSONObject {
        val arr = JSONArray()
        tokens.filter { it.migratedAtMs != null }.sortedByDescending { it.migratedAtMs }.take(n).forEach { t ->
            arr.put(JSONObject().put("mint", t.mint).put("symbol", t.symbol).put("ts", t.migratedAtMs!! / 1000)
                .put("migration_time", iso(t.migratedAtMs)).put("venue", t.venue))
        }
        return JSONObject().put("tokens", arr)
    }

    fun lpUsd(t: Token): Double = t.mcapUsd * (0.05 + unit(t.mint, "lp") * 0.1)

    fun launchpad(t: Token): String = if (t.chain == "solana") "pumpfun" else t.venue

    /** Why a token matches the query (symbol_exact, symbol_prefix, name, address, symbol), or null. */
    private fun matchOf(t: Token, needle: String): String? {
        val s = t.symbol.lowercase()
        return when {
            needle.isEmpty() -> null
            s == needle -> "symbol_exact"
            s.startsWith(needle) -> "symbol_prefix"
            t.name.lowercase().contains(needle) -> "name"
            t.mint.lowercase().startsWith(needle) -> "address"
            s.contains(needle) -> "symbol"
            else -> null
        }
    }

    fun search(q: String, chain: String, limit: Int): JSONObject {
        val needle = q.trim().trimStart('$').lowercase()
        val hits = tokens.filter { chain == "all" || it.chain == chain }
            .mapNotNull { t -> matchOf(t, needle)?.let { t to it } }.sortedByDescending { it.first.mcapUsd }
        val arr = JSONArray()
        for ((t, match) in hits.take(limit)) {
            arr.put(JSONObject().put("mint", t.mint).put("symbol", t.symbol).put("name", t.name).put("chain", t.chain)
                .put("launchpad", launchpad(t)).put("venue", t.venue).put("mcap_usd", t.mcapUsd)
                .put("liq", lpUsd(t) / nativeUsd(t.chain)).put("created_at", iso(t.mintedAtMs)).put("match", match)
                .put("image", JSONObject.NULL))
        }
        return JSONObject().put("ok", true).put("q", q).put("items", arr).put("truncated", hits.size > limit)
            .put("rank_by", "mcap").put("notes", JSONArray())
    }

    // ---- runner pit: each token fires on a fixed cycle, staggered by its place in the table

    fun lastFire(t: Token, now: Long): Long {
        val phase = t.index * CYCLE_MS / count.coerceAtLeast(1)
        return floor((now - phase).toDouble() / CYCLE_MS).toLong() * CYCLE_MS + phase
    }

    fun gateOf(t: Token): JSONObject = gates[t.index % gates.size]

    /** Fire times of the token from its mint (or the start of the kept path) up to now. */
    fun fires(t: Token, now: Long): List<Long> {
        val first = maxOf(t.mintedAtMs, t.times.first())
        val out = ArrayList<Long>()
        var f = lastFire(t, now)
        while (f >= first) { out.add(f); f -= CYCLE_MS }
        return out.reversed()
    }

    fun secondsLeft(t: Token, now: Long): Int = (WINDOW_SEC - ((now - lastFire(t, now)) / 1000).toInt()).coerceAtLeast(0)

    private fun pack(t: Token, fire: Long): Int = 1 + (unit(t.mint, "pack", fire) * 4).toInt()

    /** One runner card; [sent] and [racing] come from the ledger (runs opened / open now on the mint). */
    fun offer(t: Token, now: Long, sent: Int, racing: Int, sentRats: Int): JSONObject {
        val fire = lastFire(t, now)
        val gate = gateOf(t)
        val firePx = t.priceAt(fire)
        val left = secondsLeft(t, now)
        val fires = fires(t, now)
        val pack = pack(t, fire)
        val series = JSONArray()
        val pts = (0 until 30).map { t.priceAt(now - (29 - it) * 10_000L) }
        val lo = pts.min()
        val hi = pts.max()
        for (p in pts) series.put(if (hi > lo) (p - lo) / (hi - lo) else 0.5)
        val native = nativeUsd(t.chain)
        val lpUsd = lpUsd(t)
        return JSONObject()
            .put("id", gate.getString("strategy") + "|" + t.mint)
            .put("mint", t.mint)
            .put("chain", t.chain)
            .put("symbol", t.symbol)
            .put("name", t.name)
            .put("pack", pack)
            .put("breed", if (pack >= 4 && unit(t.mint, "swarm", fire) > 0.7) "SWARM" else if (pack > 1) "PACK×$pack" else "LONER")
            .put("window_sec", WINDOW_SEC)
            .put("seconds_left", left)
            .put("sniff", (50 + 50 * unit(t.mint, "sniff", fire)).toInt())
            .put("appearance_n", fires.size)
            .put("sent_count", sent)
            .put("sent_rats", sentRats)
            .put("racing_n", racing)
            .put("big_rats", (unit(t.mint, "whales", fire) * 5).toInt())
            .put("poison", "CLEAN")
            .put("lp", if (t.venue == "pumpfun") "CURVE" else "LOCKED")
            .put("price_series", series)
            .put("fired_at", iso(fire))
            .put("breach_at", iso(fire + STEP_MS))
            .put("fired_at_pct", 0.0)
            .put("price_usd", t.price)
            .put("last_price", t.price / native)
            .put("entry_price", firePx / native)
            .put("price_usd_at_fire", firePx)
            .put("mcap_usd", t.mcapUsd)
            .put("mcap", t.mcapUsd)
            .put("mcap_as_of", now)
            .put("mcap_usd_at_fire", firePx * t.supply)
            .put("pct_since_fire", (t.price / firePx - 1.0) * 100.0)
            .put("hot", t.price / firePx >= 1.2)
            .put("quote_ccy", nativeSymbol(t.chain))
            .put("quote_symbol", nativeSymbol(t.chain))
            .put("display_unit", nativeSymbol(t.chain))
            .put("price_state", "live")
            .put("usd_as_of", iso(now))
            .put("holders", holdersAt(t, now))
            .put("holders_delta_5m", holdersAt(t, now) - holdersAt(t, now - 300_000))
            .put("launchpad", launchpad(t))
            .put("dex", t.venue)
            .put("pair", t.symbol + "/" + nativeSymbol(t.chain))
            .put("house_gate_names", JSONArray().put(gate.getString("name")))
            .put("form_build_id", gate.getString("build_id"))
            .put("form", formSummary(formPaths(gate, now)))
            .put("token_minted_at", iso(t.mintedAtMs))
            .put("symbol_fallback", false)
            .put("lp_usd", lpUsd)
            .put("lp_quote_ui", lpUsd / native)
            .put("lp_quote_symbol", nativeSymbol(t.chain))
            .put("lp_mcap_pct", lpUsd / t.mcapUsd * 100.0)
            .put("lp_trusted", t.venue != "pumpfun")
    }

    fun live(now: Long): List<Token> = tokens.filter { secondsLeft(it, now) > 0 }

    fun offClock(now: Long): List<Token> =
        tokens.filter { secondsLeft(it, now) == 0 }.sortedByDescending { lastFire(it, now) }

    /** Past fires of the gate's tokens, as price multiples of the fire price every 30 s. */
    fun formPaths(gate: JSONObject, now: Long): List<List<Pair<Int, Double>>> {
        val out = ArrayList<List<Pair<Int, Double>>>()
        for (t in tokens.filter { gateOf(it) === gate }) {
            for (f in fires(t, now)) {
                if (now - f < 60_000) continue
                val base = t.priceAt(f)
                val span = minOf(1800_000L, now - f)
                out.add((0..(span / 30_000).toInt()).map { k -> k * 30 to t.priceAt(f + k * 30_000L) / base })
            }
        }
        return out.takeLast(40)
    }

    fun formSummary(paths: List<List<Pair<Int, Double>>>): JSONObject {
        val peaks = paths.map { p -> p.maxBy { it.second }.let { if (it.second > 1.0) it else 0 to 1.0 } }
        val o = JSONObject().put("total", paths.size)
        if (peaks.isEmpty()) return o.put("cheesed", 0).put("median_peak_pct", 0).put("median_time_label", "—")
        val mult = peaks.map { it.second }.sorted()
        val med = peaks.map { it.first }.sorted()[peaks.size / 2]
        val tiers = JSONObject()
        for ((name, pct) in listOf("CRUMB" to 10, "NIBBLE" to 25, "WEDGE" to 50, "WHEEL" to 100, "FEAST" to 150, "BANQUET" to 250)) {
            tiers.put(name, mult.count { it >= 1.0 + pct / 100.0 })
        }
        return o.put("cheesed", mult.count { it >= 1.5 })
            .put("median_peak_pct", ((mult[mult.size / 2] - 1.0) * 100.0).toInt())
            .put("median_time_label", if (med >= 60) "${med / 60}m" else "${med}s")
            .put("hits_by_cheese", tiers)
    }

    fun form(buildId: String?, strategy: String?, now: Long): JSONObject {
        val gate = gates.firstOrNull { it.getString("build_id") == buildId }
            ?: gates.firstOrNull { it.getString("strategy") == strategy }
            ?: throw HttpError(404, "unknown_gate", "no gate for build_id=$buildId strategy=$strategy")
        val paths = formPaths(gate, now)
        val arr = JSONArray()
        for (p in paths) {
            val pts = JSONArray()
            for ((s, m) in p) pts.put(JSONArray().put(s).put(m))
            arr.put(JSONObject().put("points", pts))
        }
        return JSONObject().put("ok", true).put("build_id", gate.getString("build_id"))
            .put("strategy", gate.getString("strategy")).put("paths", arr).put("form", formSummary(paths))
    }

    private fun sighting(t: Token, fire: Long, n: Int): JSONObject {
        val gate = gateOf(t)
        val px = t.priceAt(fire)
        return JSONObject()
            .put("id", (fire / 1000) * 100 + t.index)
            .put("appearance_n", n)
            .put("strategy", gate.getString("strategy"))
            .put("build_id", gate.getString("build_id"))
            .put("fired_at", iso(fire))
            .put("breach_at", iso(fire + STEP_MS))
            .put("price_usd_at_fire", px)
            .put("mcap_usd_at_fire", px * t.supply)
            .put("pack_n", pack(t, fire))
    }

    fun trail(t: Token, now: Long): JSONObject {
        val fires = fires(t, now)
        val recent = JSONArray()
        fires.withIndex().reversed().take(10).forEach { (i, f) -> recent.put(sighting(t, f, i + 1)) }
        val o = JSONObject().put("mint", t.mint).put("total", fires.size).put("has_more", fires.size > 11)
            .put("now_price_usd", t.price)
        if (fires.isNotEmpty()) {
            o.put("first", sighting(t, fires.first(), 1))
            o.put("pct_since_first", (t.price / t.priceAt(fires.first()) - 1.0) * 100.0)
        }
        return o.put("recent", recent)
    }

    fun tips(mints: List<String>): JSONObject {
        val tips = JSONObject()
        for (m in mints) {
            val t = token(m)
            if (t == null) {
                tips.put(m, JSONObject().put("price_state", "unknown"))
                continue
            }
            val o = JSONObject().put("price_state", "live").put("close_usd", t.price)
            if (t.chain == "robinhood") o.put("close_eth", t.price / ethUsd) else o.put("close_sol", t.price / solUsd)
            tips.put(m, o)
        }
        return JSONObject().put("ok", true).put("tips", tips)
    }

    /** Signals: the gate's watched wallets that bought on each fire of the token. */
    fun signals(t: Token, sinceMs: Long, now: Long): List<JSONObject> {
        val gate = gateOf(t)
        val out = ArrayList<JSONObject>()
        for (f in fires(t, now)) {
            if (f < sinceMs) continue
            val n = 1 + (unit(t.mint, "sig", f) * 3).toInt()
            for (j in 0 until n) {
                val w = wallets[(unit(t.mint, "w", f, j) * wallets.size).toInt()]
                out.add(
                    JSONObject()
                        .put("id", (f / 1000) * 1000 + t.index * 10 + j)
                        .put("mint", t.mint)
                        .put("strategy", gate.getString("strategy"))
                        .put("family", if (pack(t, f) > 1) "pack" else "base")
                        .put("wallet_label", w)
                        .put("wallet_label_source", "name")
                        .put("bsp", unit(t.mint, "bsp", f, j))
                        .put("channel", "pit")
                        .put("ts", iso(f + j * 2_000L))
                )
            }
        }
        return out
    }
}
