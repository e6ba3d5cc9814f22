/*
 * Fetches one mint's lifecycle trail from the runner API and maps the JSON reply into Trail and
 * Sighting records. fetch reads the root object and builds Sighting values through sighting, for
 * the first entry and for each recent entry. The iso and dbl helpers turn absent or unparseable
 * fields into null instead of throwing.
 */
package online.galvivio.runner.net

import java.time.OffsetDateTime

import org.json.JSONObject

/**
 * Per-mint lifecycle trail fetcher.
 *
 * Calls GET /api/v1/runner/trail/:mint.
 */
object TrailRepo {

    data class Sighting(
        val id: Long,
        val appearanceN: Int,
        val strategy: String?,
        val buildId: String?,
        val firedAtMs: Long?,
        val breachAtMs: Long?,
        val priceUsdAtFire: Double?,
        val mcapUsdAtFire: Double?,
        val packN: Int?,
    )

    data class Trail(
        val mint: String,
        val first: Sighting?,
        val recent: List<Sighting>,
        val total: Int,
        val hasMore: Boolean,
        val nowPriceUsd: Double?,
        val pctSinceFirst: Double?,
    )

    /**
     * A missing or blank field gives null, and so does text that OffsetDateTime cannot parse.
     * Otherwise the result is epoch milliseconds.
     */
    private fun iso(o: JSONObject, k: String): Long? {
        val s = o.optString(k).ifBlank { null } ?: return null
        return try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) { null }
    }

    /**
     * An absent key or JSON null gives null. A non-numeric value makes optDouble return NaN, which
     * is also mapped to null rather than kept.
     */
    private fun dbl(o: JSONObject, k: String): Double? =
        if (o.has(k) && !o.isNull(k)) { val v = o.optDouble(k); if (v.isNaN()) null else v }
        else null

    /**
     * Numeric fields without a null check fall back to defaults: id becomes 0 and appearanceN
     * becomes 0 when absent.
     */
    private fun sighting(o: JSONObject): Sighting = Sighting(
        id = o.optLong("id"),
        appearanceN = o.optInt("appearance_n", 0),
        strategy = o.optString("strategy").ifBlank { null },
        buildId = o.optString("build_id").ifBlank { null },
        firedAtMs = iso(o, "fired_at"),
        breachAtMs = iso(o, "breach_at"),
        priceUsdAtFire = dbl(o, "price_usd_at_fire"),
        mcapUsdAtFire = dbl(o, "mcap_usd_at_fire"),
        packN = if (o.has("pack_n") && !o.isNull("pack_n")) o.optInt("pack_n") else null,
    )

    /** Fetch lifecycle trail for one mint. */
    fun fetch(mint: String): Trail {
        val root = ButterApi.getJson("/api/v1/runner/trail/$mint")
        val recent = root.optJSONArray("recent")
        // A missing recent array gives an empty list. Array entries that are not objects are
        // dropped by mapNotNull.
        return Trail(
            mint = root.optString("mint").ifBlank { mint },
            first = root.optJSONObject("first")?.let(::sighting),
            recent = (0 until (recent?.length() ?: 0)).mapNotNull { recent?.optJSONObject(it)?.let(::sighting) },
            total = root.optInt("total", 0),
            hasMore = root.optBoolean("has_more", false),
            nowPriceUsd = dbl(root, "now_price_usd"),
            pctSinceFirst = dbl(root, "pct_since_first"),
        )
    }
}
