package online.galvivio.runner.net

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * OHLCV bars for the research chart. Fetches 3-second bars, keeps the last
 * [WANT] of them and holds them for a few seconds so re-opening a chart
 * paints instantly.
 */
object BarsRepo {
    private data class Entry(val bars: List<Bar>, val at: Long)

    private val cache = ConcurrentHashMap<String, Entry>()
    private const val TTL_MS = 5_000L
    private const val WANT = 24

    fun cached(mint: String): List<Bar>? = cache[mint]?.bars

    /** Fold a live `mark` into the cached series. Returns true
     *  if a new bar was appended (vs the last one updated). */
    fun applyMark(mint: String, bar: Bar): Boolean {
        // A mark for a mint never fetched starts a one-bar series.
        val current = cache[mint]?.bars ?: emptyList()
        return if (current.isEmpty() || current.last().time != bar.time) {
            // Appending a 25th bar drops the oldest, leaving the newest 24.
            val next = (current + bar).let { if (it.size > WANT) it.subList(it.size - WANT, it.size).toList() else it }
            // Keeps the previous fetch time (0 if none), so marks never make the cache look fresh
            // and a fetch after TTL_MS still goes to the network.
            cache[mint] = Entry(next, cache[mint]?.at ?: 0L)
            true
        } else {
            val next = current.toMutableList()
            next[next.size - 1] = bar
            cache[mint] = Entry(next, cache[mint]?.at ?: 0L)
            false
        }
    }

    fun fetch(mint: String): List<Bar> {
        // Within TTL_MS of the last successful fetch, the network is skipped.
        cache[mint]?.let { if (System.currentTimeMillis() - it.at < TTL_MS) return it.bars }
        return try {
            val arr = ButterApi.getJson(
                "/api/v1/research/ohlcv/" + URLEncoder.encode(mint, "UTF-8") + "?tf=3s"
            ).optJSONArray("rows") ?: return cached(mint) ?: emptyList()
            val list = ArrayList<Bar>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    Bar(
                        time = o.optLong("time"),
                        open = o.optDouble("open").toFloat(),
                        high = o.optDouble("high").toFloat(),
                        low = o.optDouble("low").toFloat(),
                        close = o.optDouble("close").toFloat(),
                        volume = o.optDouble("volume", 0.0).toFloat(),
                        forming = o.optBoolean("forming", false),
                        holders = if (o.isNull("holders")) null else o.optLong("holders"),
                    )
                )
            }
            // Keep only the most recent WANT bars.
            val trimmed = if (list.size > WANT) list.subList(list.size - WANT, list.size).toList() else list
            cache[mint] = Entry(trimmed, System.currentTimeMillis())
            trimmed
        } catch (_: Exception) {
            cached(mint) ?: emptyList()
        }
    }
}
