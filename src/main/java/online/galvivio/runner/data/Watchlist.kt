package online.galvivio.runner.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pinned tokens, persisted on the phone as a JSON array in SharedPreferences.
 * Call init(ctx) before the first read of [pins].
 */
object Watchlist {
    data class Pin(val mint: String, val chain: String, val symbol: String, val name: String)

    private const val PREFS = "watchlist"
    private const val KEY = "pins"

    /** Newest-first; Compose observes adds/removes. */
    val pins: SnapshotStateList<Pin> = mutableStateListOf()
    private var ctx: Context? = null

    fun init(context: Context) {
        ctx = context.applicationContext
        // Read or parse errors are swallowed; a bad entry stops loading, keeping only the pins
        // read before it.
        runCatching {
            val arr = JSONArray(ctx!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
            pins.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                pins.add(Pin(o.optString("mint"), o.optString("chain", "solana"), o.optString("symbol"), o.optString("name")))
            }
        }
    }

    /**
     * Mints compare case-insensitively, so "Abc" and "abc" count as one pin.
     */
    fun isPinned(mint: String) = pins.any { it.mint.equals(mint, true) }

    /** Toggle: pins it if absent, unpins if present. Returns the new pinned state. */
    fun toggle(pin: Pin): Boolean {
        val i = pins.indexOfFirst { it.mint.equals(pin.mint, true) }
        // Inserting at index 0 keeps the list newest-first.
        if (i >= 0) pins.removeAt(i) else pins.add(0, pin)
        persist()
        return i < 0
    }

    private fun persist() {
        // Before init, toggles change memory only and nothing is saved.
        val c = ctx ?: return
        val arr = JSONArray()
        pins.forEach { arr.put(JSONObject().put("mint", it.mint).put("chain", it.chain).put("symbol", it.symbol).put("name", it.name)) }
        // apply() writes in the background and does not report failure.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
