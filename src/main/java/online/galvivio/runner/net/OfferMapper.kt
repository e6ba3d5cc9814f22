/*
 * Turns the server's runner-offer JSON into Runner cards and keeps a per-strategy cache of Form
 * statistics. parseOffers records a few header values into volatile properties, then hands the
 * card array to parseArray. parseArray builds each Runner with toRunner and overlays any cached
 * Form. enrichForm fetches a fuller Form from the form endpoint, preferring statistics built from
 * raw price paths (formFromPaths) over the server's summary (formFromJson), and stores the result
 * in formCache. Entries younger than 60 seconds skip the network. Older entries still serve as a
 * fallback when the request throws, and cachedForm applies entries whatever their age.
 */
package online.galvivio.runner.net

import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import online.galvivio.runner.data.Breed
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Form
import online.galvivio.runner.data.Runner
import online.galvivio.runner.data.TokenNames
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the server's runner offers to in-app Runner display cards.
 */
object OfferMapper {

    /**
     * Header fields update the last* properties only when present and usable. A zero or missing
     * active_pairs keeps the previous value, while rats_racing_now is stored even when it is 0.
     * The season label falls back to the season id and is ignored when both are blank.
     */
    fun parseOffers(json: JSONObject): List<Runner> {
        val worker = json.optJSONObject("worker")
        if (worker != null && worker.has("active_pairs") && !worker.isNull("active_pairs")) {
            val n = worker.optInt("active_pairs")
            if (n > 0) lastActivePairs = n
        }

        json.optJSONObject("season")?.let { s ->
            val label = s.optString("label").ifBlank { s.optString("id") }
            if (label.isNotBlank()) lastSeasonLabel = label
        }
        if (json.has("rats_racing_now") && !json.isNull("rats_racing_now")) {
            lastRatsRacing = json.optInt("rats_racing_now")
        }

        // A "cards" array is used without checking "ok". The return inside run exits parseOffers
        // itself, so a response with ok false or without "offers" yields an empty list rather than
        // an error.
        val arr = json.optJSONArray("cards") ?: run {
            if (!json.optBoolean("ok", false)) return emptyList()
            json.optJSONArray("offers") ?: return emptyList()
        }
        return parseArray(arr)
    }

    /**
     * Elements that are not objects are skipped. Every runner gets any cached Form regardless of
     * age, so cards parsed after an enrichForm call show the richer statistics straight away.
     */
    fun parseArray(arr: JSONArray): List<Runner> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { cachedForm(toRunner(it)) }
        }

    /**
     * No try block here, so any exception from the request propagates to the caller.
     */
    fun fetchOffers(): List<Runner> = parseOffers(ButterApi.getJson("/api/v1/runner/offers"))

    /**
     * These are volatile so values written by whichever thread parses a response are visible to UI
     * readers; each stays null until a response carries a usable value.
     */
    @Volatile
    var lastActivePairs: Int? = null
        private set

    @Volatile
    var lastSeasonLabel: String? = null
        private set

    @Volatile
    var lastRatsRacing: Int? = null
        private set

    /**
     * at is the wall-clock time in milliseconds when the entry was stored; enrichForm compares it
     * against FORM_TTL_MS.
     */
    private data class CachedForm(val form: Form, val at: Long)
    private val formCache = ConcurrentHashMap<String, CachedForm>()

    private const val FORM_TTL_MS = 60_000L

    /**
     * The build id wins; otherwise the key is the text before the first "|" of the id, e.g.
     * "abc|Mint1" gives "abc". An id without "|" gives "" and therefore null, which disables
     * caching for that runner.
     */
    private fun formKey(runner: Runner): String? =
        runner.formBuildId
            ?: runner.id.substringBefore("|", "").takeIf { it.isNotBlank() }

    fun cachedForm(runner: Runner): Runner {
        val key = formKey(runner) ?: return runner
        val hit = formCache[key] ?: return runner
        return runner.copy(form = hit.form)
    }

    fun enrichForm(runner: Runner): Runner {
        val strategyId = runner.id.substringBefore("|", "")
        val buildId = runner.formBuildId
        // With neither a strategy prefix nor a build id there is nothing to query, so the runner
        // is returned unchanged.
        if (strategyId.isBlank() && buildId == null) return runner
        val key = formKey(runner)
        // A fresh hit returns from enrichForm directly; let is inline, so the return is non-local
        // and skips the request.
        key?.let { k ->
            formCache[k]?.takeIf { System.currentTimeMillis() - it.at < FORM_TTL_MS }
                ?.let { return runner.copy(form = it.form) }
        }
        return try {
            // Example: build id "b1" and strategy "s1" give
            // "/api/v1/runner/form?build_id=b1&strategy=s1". With only a build id, the trailing
            // "&" is trimmed.
            val path = buildString {
                append("/api/v1/runner/form?")
                if (buildId != null) append("build_id=${URLEncoder.encode(buildId, "UTF-8")}&")
                if (strategyId.isNotBlank()) append("strategy=${URLEncoder.encode(strategyId, "UTF-8")}")
            }.trimEnd('&', '?')
            val j = ButterApi.getJson(path)
            // Path-derived statistics take priority. The summary form is merged over runner.form,
            // so trajectories already on the card survive.
            val form = formFromPaths(j)
                ?: j.optJSONObject("form")?.let { formFromJson(it, runner.form) }
            // Results are cached only when the runner has a key; a null form leaves any earlier
            // entry untouched.
            if (form != null && key != null) {
                formCache[key] = CachedForm(form, System.currentTimeMillis())
            }
            form?.let { runner.copy(form = it) } ?: runner
        } catch (_: Exception) {
            // On any failure a cached entry of any age is used, so a stale Form beats none.
            key?.let { k -> formCache[k]?.let { runner.copy(form = it.form) } } ?: runner
        }
    }

    /**
     * Each path's points are arrays of [time s, price, optional effective price]; the effective
     * price defaults to the price and drives peak detection, while the plain price drives the
     * trajectory. The peak starts at 1, so a path that never rises above 1 records peak 1 at time
     * 0.
     */
    private fun formFromPaths(j: JSONObject): Form? {
        val pathsArr = j.optJSONArray("paths") ?: return null
        if (pathsArr.length() == 0) return null
        val trajectories = ArrayList<List<Float>>(pathsArr.length())
        val peakMultiples = ArrayList<Float>()
        val peakTimesSec = ArrayList<Float>()
        for (i in 0 until pathsArr.length()) {
            val path = pathsArr.optJSONObject(i) ?: continue
            val points = path.optJSONArray("points") ?: continue
            // Paths with fewer than two points cannot be resampled and are skipped, as are paths
            // whose points are not arrays.
            if (points.length() < 2) continue
            val raw = ArrayList<Pair<Float, Float>>(points.length())
            var peakPx = 1f
            var peakT = 0f
            var lastT = 0f
            for (j in 0 until points.length()) {
                val p = points.optJSONArray(j) ?: continue
                val t = p.optDouble(0).toFloat()
                val price = p.optDouble(1).toFloat()
                val effPx = p.optDouble(2, p.optDouble(1)).toFloat()
                raw.add(t to price)
                // Peaks only count within the first 7200 s
                if (t <= 7200f && effPx > peakPx) {
                    peakPx = effPx
                    peakT = t
                }
                if (t > lastT) lastT = t
            }
            if (raw.size < 2) continue
            // Resample to at most 48 points, scaled by how much of the 7200 s span the path covers
            val n = (48 * (lastT / 7200f)).toInt()
                .coerceIn(2, 48)
            val sampled = ArrayList<Float>(n)
            var ri = 0
            for (k in 0 until n) {
                // Sample times are evenly spaced from 0 to lastT. The index only moves forward,
                // taking the last raw point whose time is at or before tk, which assumes points
                // arrive in ascending time; a tk before the first point reuses raw[0].
                val tk = lastT * k / (n - 1).coerceAtLeast(1)
                while (ri + 1 < raw.size && raw[ri + 1].first <= tk) ri++
                sampled.add(raw[ri].second)
            }
            trajectories.add(sampled)
            peakMultiples.add(peakPx)
            peakTimesSec.add(peakT)
        }
        if (trajectories.isEmpty()) return null
        val total = trajectories.size
        // A path counts as cheesed when its peak is at least 1.5, i.e. a 50% rise.
        val cheesed = peakMultiples.count { it >= 1.5f }
        // For an even count the upper-middle value is taken: peaks [1.2, 1.8] give index 1, 1.8,
        // so 80%.
        val medianPeakPct = (peakMultiples.sorted()[peakMultiples.size / 2] - 1f) * 100f
        // Each Cheese tier counts paths whose peak reaches 1 + pct/100, e.g. pct 100 needs a 2.0
        // peak. Tiers with no hits are dropped from the map.
        val hitsByCheese = Cheese.entries.associateWith { c ->
            peakMultiples.count { it >= 1f + c.pct / 100f }
        }.filterValues { it > 0 }
        val sortedTimes = peakTimesSec.sorted()
        val medSec = sortedTimes[sortedTimes.size / 2]
        // Example: 150 s gives "2m" and 45 s gives "45s"; minutes are truncated.
        val medianTimeLabel = if (medSec >= 60f) "${(medSec / 60f).toInt()}m" else "${medSec.toInt()}s"
        val minLen = trajectories.maxOf { it.size }
        val medianTrajectory = ArrayList<Float>()
        for (i in 0 until minLen) {
            val column = trajectories.mapNotNull { it.getOrNull(i) }
            // The median line is built column by column and stops at the first index that fewer
            // than three paths reach, so short tails from one or two paths are not drawn.
            if (column.size < 3) break
            medianTrajectory.add(column.sorted()[column.size / 2])
        }
        return Form(
            cheesed = cheesed,
            total = total,
            medianPeakPct = medianPeakPct.toInt(),
            medianTimeLabel = medianTimeLabel,
            hitsByCheese = hitsByCheese,
            trajectories = trajectories,
            median = medianTrajectory
        )
    }

    private fun toRunner(o: JSONObject): Runner {
        val pack = o.optInt("pack", 1)
        val secondsLeft = o.optInt("seconds_left", 0)
        // The window is floored at 1 so the fallback percentage below never divides by zero.
        // Example: window 120 and 30 s left give 75%.
        val windowSec = o.optInt("window_sec", 120).coerceAtLeast(1)
        val nowPct = o.optDouble(
            "now_pct",
            (windowSec - secondsLeft).toDouble() / windowSec * 100.0
        ).toFloat().coerceIn(0f, 100f)

        val formObj = o.optJSONObject("form")
        val form = if (formObj != null) formFromJson(formObj, thinForm()) else thinForm()

        // Without an explicit mint, the text after the first "|" of the id is used.
        val mint = o.optString("mint").ifBlank { o.optString("id").substringAfter("|", "") }
        // When no chain is sent, a mint starting with "0x" implies robinhood. Aliases are then
        // normalised, and any unknown value becomes solana.
        val rawChain = o.optString("chain").ifBlank {
            if (mint.trim().startsWith("0x")) "robinhood" else "solana"
        }
        val chain = when (rawChain.lowercase()) {
            "rh", "robinhood", "pons" -> "robinhood"
            else -> "solana"
        }
        val quoteCcy = o.optString("quote_ccy").ifBlank {
            if (chain == "robinhood") "ETH" else "SOL"
        }
        val mintedAtRaw = o.optString("token_minted_at").takeIf { it.isNotBlank() }
        // An unparseable timestamp becomes null, which tokenAgeLabel renders as "—".
        val mintedAtMs: Long? = mintedAtRaw?.let {
            try { OffsetDateTime.parse(it).toInstant().toEpochMilli() } catch (_: Exception) { null }
        }

        // This records the token's names as a side effect of parsing. symbol_fallback defaults to
        // true when the symbol is blank, matching the symbolFallback field below.
        TokenNames.remember(
            mint = mint,
            symbol = o.optString("symbol"),
            name = o.optString("name"),
            fallback = o.optBoolean("symbol_fallback", o.optString("symbol").isBlank()),
            image = o.optString("image").takeIf { it.isNotBlank() }
        )

        val idRaw = o.optString("id")
        // nowPct is kept within 6..94 even when it is 0 or 100. Negative secondsLeft becomes 0,
        // and text fields drop a literal "null".
        return Runner(
            id = idRaw,
            symbol = o.optString("symbol").ifBlank { mint.take(6) },
            name = o.optString("name").ifBlank { o.optString("symbol") },
            sniff = o.optInt("sniff", 0),
            breed = breedOf(o.optString("breed"), pack),
            ageLabel = tokenAgeLabel(mintedAtMs),
            appearanceN = o.optInt("appearance_n", 0).takeIf { it > 0 },
            tokenMintedAtMs = mintedAtMs,
            sentCount = o.optInt("sent_count", 0),
            form = form,
            pack = pack,
            bigRats = o.optInt("big_rats", o.optInt("whales", 0)),
            poison = o.optString("poison").ifBlank { "CLEAN" },
            lp = o.optString("lp").ifBlank { "LOCKED" },
            priceSeries = seriesFromOffer(o),
            nowPct = nowPct.coerceIn(6f, 94f),
            firedAtPct = o.optDouble("fired_at_pct", 0.0).toFloat(),
            secondsLeft = secondsLeft.coerceAtLeast(0),
            mint = mint,
            lastPrice = optDoubleOrNull(o, "last_price"),
            entryPrice = optDoubleOrNull(o, "entry_price"),
            mcap = optDoubleOrNull(o, "mcap"),
            mcapAsOf = optLongOrNull(o, "mcap_as_of"),
            priceUsd = optDoubleOrNull(o, "price_usd"),
            mcapUsd = optDoubleOrNull(o, "mcap_usd") ?: optDoubleOrNull(o, "mcap"),
            mcapUsdAtFire = optDoubleOrNull(o, "mcap_usd_at_fire"),
            priceUsdAtFire = optDoubleOrNull(o, "price_usd_at_fire"),
            pctSinceFire = optDoubleOrNull(o, "pct_since_fire"),
            quoteMint = o.optString("quote_mint").takeIf { it.isNotBlank() && it != "null" },
            quoteSymbol = o.optString("quote_symbol").takeIf { it.isNotBlank() && it != "null" },
            displayUnit = o.optString("display_unit").takeIf { it.isNotBlank() && it != "null" },
            priceState = o.optString("price_state").takeIf { it.isNotBlank() && it != "null" },
            usdAsOf = o.optString("usd_as_of").takeIf { it.isNotBlank() && it != "null" },
            chain = chain,
            quoteCcy = quoteCcy.uppercase(),
            firedAt = o.optString("fired_at").takeIf { it.isNotBlank() && it != "null" },
            breachAt = o.optString("breach_at").takeIf { it.isNotBlank() && it != "null" },
            holders = optLongOrNull(o, "holders"),
            holdersDelta5m = if (o.has("holders_delta_5m") && !o.isNull("holders_delta_5m")) o.optInt("holders_delta_5m") else null,
            sentRats = if (o.has("sent_rats") && !o.isNull("sent_rats")) o.optInt("sent_rats") else null,
            racingN = if (o.has("racing_n") && !o.isNull("racing_n")) o.optInt("racing_n") else null,
            launchpad = o.optString("launchpad").takeIf { it.isNotBlank() && it != "null" },
            dexName = o.optString("dex").takeIf { it.isNotBlank() && it != "null" },
            pairLabel = o.optString("pair").takeIf { it.isNotBlank() && it != "null" },
            gateNames = o.optJSONArray("house_gate_names")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optString(i).takeIf { it.isNotBlank() && it != "null" }
                }
            } ?: emptyList(),
            formBuildId = o.optString("form_build_id").takeIf { it.isNotBlank() && it != "null" },
            bandBreachPct = optDoubleOrNull(o, "band_breach_pct")?.toFloat(),
            bandNowPct = optDoubleOrNull(o, "band_now_pct")?.toFloat(),
            bandAxisSec = optDoubleOrNull(o, "band_axis_sec")?.toFloat(),
            hot = o.optBoolean("hot", false),
            symbolFallback = o.optBoolean("symbol_fallback", o.optString("symbol").isBlank()),
            lpQuoteUi = o.optDouble("lp_quote_ui").takeIf { !it.isNaN() && it > 0.0 },
            lpQuoteSymbol = o.optString("lp_quote_symbol").takeIf { it.isNotBlank() && it != "null" },
            lpUsd = o.optDouble("lp_usd").takeIf { !it.isNaN() && it > 0.0 },
            lpMcapPct = o.optDouble("lp_mcap_pct").takeIf { !it.isNaN() && it > 0.0 },
            lpTrusted = if (o.has("lp_trusted") && !o.isNull("lp_trusted")) o.optBoolean("lp_trusted") else null,
        )
    }

    /**
     * Non-numeric entries are skipped rather than zeroed, and kept values are clamped to 0..1.
     */
    private fun seriesFromOffer(o: JSONObject): List<Float> {
        val arr = o.optJSONArray("price_series") ?: return emptyList()
        if (arr.length() == 0) return emptyList()
        val out = ArrayList<Float>(arr.length())
        for (i in 0 until arr.length()) {
            val v = arr.optDouble(i, Double.NaN)
            if (!v.isNaN()) out.add(v.toFloat().coerceIn(0f, 1f))
        }
        return out
    }

    /**
     * An absent key, a JSON null or a non-numeric value all give null instead of NaN.
     */
    private fun optDoubleOrNull(json: JSONObject, key: String): Double? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.optDouble(key, Double.NaN).takeIf { !it.isNaN() }
    }

    /**
     * Numbers are truncated to whole values, numeric strings are parsed, and non-numeric strings
     * give null.
     */
    private fun optLongOrNull(json: JSONObject, key: String): Long? {
        if (!json.has(key) || json.isNull(key)) return null
        return when (val v = json.opt(key)) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> json.optLong(key).takeIf { json.has(key) }
        }
    }

    /**
     * Order decides ties. SWARM wins first, then the largest pack, so a raw "TWIN" with pack 2
     * becomes PACK2; TWIN applies only when pack is below 2 and no size marker appears.
     */
    private fun breedOf(raw: String, pack: Int): Breed {
        val s = raw.uppercase()
        return when {
            s.contains("SWARM") -> Breed.SWARM
            s.contains("×4") || s.contains("X4") || pack >= 4 -> Breed.PACK4
            s.contains("×3") || s.contains("X3") || pack == 3 -> Breed.PACK3
            s.contains("×2") || s.contains("X2") || pack == 2 -> Breed.PACK2
            s.contains("TWIN") -> Breed.TWIN
            else -> Breed.LONER
        }
    }

    /**
     * Example: 3725 s gives "1h02m OLD" and 90061 s gives "1d1h OLD". A mint time in the future is
     * clamped to 0 and shows "0s OLD".
     */
    private fun tokenAgeLabel(mintedAtMs: Long?): String {
        if (mintedAtMs == null) return "—"
        val sec = ((System.currentTimeMillis() - mintedAtMs) / 1000L).coerceAtLeast(0)
        val d = sec / 86_400
        val h = (sec % 86_400) / 3_600
        val m = (sec % 3_600) / 60
        return when {
            d > 0 -> "${d}d${h}h OLD"
            h > 0 -> "${h}h${m.toString().padStart(2, '0')}m OLD"
            m > 0 -> "${m}m${(sec % 60).toString().padStart(2, '0')} OLD"
            else -> "${sec}s OLD"
        }
    }

    /**
     * This is the empty placeholder used when an offer carries no form and as the base that
     * formFromJson falls back to.
     */
    fun thinForm(): Form = Form(
        cheesed = 0,
        total = 0,
        medianPeakPct = 0,
        medianTimeLabel = "—",
        hitsByCheese = emptyMap(),
        trajectories = emptyList(),
        median = emptyList()
    )

    /**
     * Each field accepts two key names before falling back. Trajectories and the median line
     * always come from the fallback, since the summary carries no paths.
     */
    private fun formFromJson(j: JSONObject, fallback: Form): Form {
        val tiers = j.optJSONObject("hits_by_cheese") ?: j.optJSONObject("hit_rates")
        val hits = mutableMapOf<Cheese, Int>()
        if (tiers != null) {
            for (c in Cheese.entries) {
                // A tier is looked up by Cheese name, then by label. The -1 sentinel marks it
                // absent, so only counts of 0 or more are kept; if none are found, the fallback's
                // counts remain.
                val v = tiers.optInt(c.name, tiers.optInt(c.label, -1))
                if (v >= 0) hits[c] = v
            }
        }
        return Form(
            cheesed = j.optInt("cheesed", j.optInt("cheesed_count", fallback.cheesed)),
            total = j.optInt("total", j.optInt("n", fallback.total)),
            medianPeakPct = j.optInt("median_peak_pct", j.optDouble("median_peak_pct", 0.0).roundToInt()),
            medianTimeLabel = j.optString("median_time_label", j.optString("median_hold", fallback.medianTimeLabel)),
            hitsByCheese = if (hits.isEmpty()) fallback.hitsByCheese else hits,
            trajectories = fallback.trajectories,
            median = fallback.median
        )
    }
}
