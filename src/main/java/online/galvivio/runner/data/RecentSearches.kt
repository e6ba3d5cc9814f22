package online.galvivio.runner.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recent-searches store, kept locally on the device.
 *
 * Storage: plain SharedPreferences + a plain-JSON array (keys: mint, chain, symbol, name).
 *
 * Bounded to MAX entries, MRU order via SearchLogic.pushRecent.
 */
object RecentSearches {

    const val MAX = 10
    private const val PREFS = "butter_search"
    private const val KEY = "recent_v1"

    fun load(context: Context): List<RecentEntry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // Corrupt JSON yields an empty list instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Non-object elements and rows with a blank mint are dropped, so the bound is
                    // applied after filtering.
                    val o = arr.optJSONObject(i) ?: continue
                    val mint = o.optString("mint")
                    if (mint.isBlank()) continue
                    add(
                        RecentEntry(
                            mint = mint,
                            chain = o.optString("chain").ifBlank { SearchLogic.chainOfAddress(mint) },
                            symbol = o.optString("symbol"),
                            name = o.optString("name")
                        )
                    )
                }
            }.take(MAX)
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, list: List<RecentEntry>) {
        runCatching {
            val arr = JSONArray()
            // Lists longer than MAX are cut to the first MAX on write, so the same bound holds on
            // disk.
            list.take(MAX).forEach { e ->
                arr.put(
                    JSONObject()
                        .put("mint", e.mint)
                        .put("chain", e.chain)
                        .put("symbol", e.symbol)
                        .put("name", e.name)
                )
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply()
        }
        // A failed write is ignored; the list just isn't persisted this time.
    }

    /** Push one opened/selected entry (MRU) and persist; returns the new list. */
    fun push(context: Context, entry: RecentEntry): List<RecentEntry> {
        val next = SearchLogic.pushRecent(load(context), entry, MAX)
        save(context, next)
        return next
    }
}
