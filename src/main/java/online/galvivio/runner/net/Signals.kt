/*
 * Keeps a per-mint list of signals, sorted by time, in Compose state. Data arrives from live
 * frames and from a server history fetch. Every path turns JSON objects into Signal through parse,
 * merges them into byMint while skipping ids already stored, and then bumps rev so observers see
 * the change. A snapshot frame merges a whole array at once, and any other frame is treated as one
 * signal and passed to add.
 */
package online.galvivio.runner.net

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Кэш сигналов по mint. Живые кадры приходят в `onFrame()`,
 * `seed()` подгружает историю с сервера.
 */
object Signals {
    /**
     * Holds one parsed signal, with tsEpoch in epoch seconds as produced by parseTs.
     */
    data class Signal(
        val id: Long,
        val mint: String,
        val strategy: String,
        val family: String,
        val walletLabel: String,
        val walletLabelSource: String,
        val bsp: Double?,
        val channel: String?,
        val tsEpoch: Long,
    ) {
        // true, только если label — настоящее имя кошелька (walletLabelSource == "name").
        val labelIsName: Boolean get() = walletLabelSource == "name"
    }

    val byMint = mutableStateMapOf<String, List<Signal>>()
    /**
     * Incremented after every merge, so readers can watch one counter instead of the whole map.
     */
    val rev = mutableStateOf(0)

    fun add(s: Signal) {
        val list = byMint[s.mint].orEmpty()
        // An id of 0 means the signal has no id, so such signals are never treated as duplicates
        // and are always appended.
        if (s.id != 0L && list.any { it.id == s.id }) return
        // If a mint already holds 200 signals and a newer one arrives, the result is sorted by
        // time and the oldest is dropped, leaving 200; a new signal older than all of them is
        // dropped itself.
        byMint[s.mint] = (list + s).sortedBy { it.tsEpoch }.takeLast(200)
        rev.value++
    }

    fun onFrame(mint: String, data: JSONObject) {
        // A snapshot frame carries a signals array that is merged in bulk instead of going through
        // add.
        if (data.optBoolean("snapshot", false)) {
            val arr = data.optJSONArray("signals") ?: return
            val snap = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { parse(it) } }
            val existing = byMint[mint].orEmpty()
            val ids = existing.mapTo(HashSet()) { it.id }
            // Сигналы без id (0) не считаются дублями
            byMint[mint] = (existing + snap.filterNot { it.id != 0L && it.id in ids })
                .sortedBy { it.tsEpoch }
            rev.value++
            return
        }
        add(parse(data) ?: return)
    }

    /**
     * Runs on the IO dispatcher. A blank mint does nothing, and runCatching swallows any fetch or
     * parse failure, so the cache is left unchanged.
     */
    suspend fun seed(mint: String, limit: Int = 50, hours: Int = 24): Unit = withContext(Dispatchers.IO) {
        if (mint.isBlank()) return@withContext
        runCatching {
            val j = ButterApi.getJson("/api/v1/signals/$mint?limit=$limit&hours=$hours")
            val arr = j.optJSONArray("signals") ?: return@runCatching
            val list = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { parse(it) } }
            val existing = byMint[mint].orEmpty()
            val ids = existing.mapTo(HashSet()) { it.id }
            byMint[mint] = (existing + list.filter { it.id !in ids })
                .sortedBy { it.tsEpoch }
            rev.value++
        }
    }

    fun parse(o: JSONObject): Signal? {
        // A missing id yields 0, which means no id.
        val id = o.optLong("id")
        val mint = o.optString("mint").trim()
        if (mint.isEmpty()) return null
        // Defaults to none, so labelIsName is true only when the server sends name.
        val src = o.optString("wallet_label_source", "none")
        return Signal(
            id = id,
            mint = mint,
            strategy = o.optString("strategy"),
            family = o.optString("family", "base"),
            walletLabel = o.optString("wallet_label").ifBlank { o.optString("wallet_prefix") },
            walletLabelSource = src,
            bsp = if (o.isNull("bsp")) null else o.optDouble("bsp"),
            channel = o.optString("channel").takeIf { it.isNotBlank() },
            tsEpoch = parseTs(o.optString("ts")),
        )
    }

    /**
     * Blank or unparseable input falls back to the current time in seconds.
     */
    private fun parseTs(s: String): Long {
        if (s.isBlank()) return System.currentTimeMillis() / 1000L
        return runCatching { OffsetDateTime.parse(s).toEpochSecond() }
            .recoverCatching {
                // A timestamp without a zone is read as UTC.
                val iso = if (s.endsWith("Z")) s else "${s}Z"
                Instant.parse(iso).epochSecond
            }
            .getOrDefault(System.currentTimeMillis() / 1000L)
    }
}
