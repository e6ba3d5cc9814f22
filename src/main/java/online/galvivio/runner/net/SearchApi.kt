package online.galvivio.runner.net

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONObject

data class SearchItem(
    val mint: String,
    val symbol: String,
    val name: String,
    val chain: String,
    val launchpad: String,
    val venue: String,
    val mcap: Double?,
    val liq: Double?,
    val created: String?,
    val match: String?,
    val image: String?,
)

data class SearchResult(
    val items: List<SearchItem>,
    val truncated: Boolean,
    val rankBy: String?,
    /** RPC notes as (symbol, text). */
    val notes: List<Pair<String, String>>,
)

/** Token search: GET /api/v1/search?q=&chain=&limit= (chain "all", "solana" or "robinhood"). */
object SearchApi {

    fun search(q: String, chain: String, more: Boolean): SearchResult {
        val path = "/api/v1/search?q=${URLEncoder.encode(q, "UTF-8")}&chain=$chain&limit=${if (more) 100 else 25}"
        val j = ButterApi.getJson(path)
        val arr = j.optJSONArray("items")
        val items = (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr!!.optJSONObject(i)?.let(::item) }
        val notes = j.optJSONArray("notes")
        return SearchResult(
            items = items,
            truncated = j.optBoolean("truncated", false),
            rankBy = text(j, "rank_by"),
            notes = (0 until (notes?.length() ?: 0)).mapNotNull { i ->
                notes!!.optJSONObject(i)?.let { it.optString("symbol") to it.optString("text") }
            },
        )
    }

    fun errorLabel(t: Throwable): String = when {
        t is ApiException && t.code == 429 -> "TOO MANY SEARCHES — WAIT A MOMENT"
        t is ApiException -> "SEARCH FAILED · HTTP ${t.code}"
        t is IOException -> "NO CONNECTION — TRY AGAIN"
        else -> "SEARCH FAILED"
    }

    private fun item(o: JSONObject) = SearchItem(
        mint = o.optString("mint"),
        symbol = text(o, "symbol").orEmpty(),
        name = text(o, "name").orEmpty(),
        chain = text(o, "chain") ?: "solana",
        launchpad = text(o, "launchpad").orEmpty(),
        venue = text(o, "venue").orEmpty(),
        mcap = num(o, "mcap_usd"),
        liq = num(o, "liq"),
        created = text(o, "created_at"),
        match = text(o, "match"),
        image = text(o, "image"),
    )

    private fun text(o: JSONObject, key: String): String? = o.optString(key).takeIf { it.isNotBlank() && it != "null" }
    private fun num(o: JSONObject, key: String): Double? =
        if (o.isNull(key)) null else o.optDouble(key, Double.NaN).takeIf { !it.isNaN() }
}
