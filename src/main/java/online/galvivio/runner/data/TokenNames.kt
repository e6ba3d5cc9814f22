package online.galvivio.runner.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * On-device mint → display name cache, persisted in [SharedPreferences].
 * `fallback=true` symbols never enter. Bounded: at most [MAX] mints, evicting
 * oldest-resolved first.
 */
object TokenNames {

    data class Name(val symbol: String, val name: String, val image: String? = null)

    private const val PREFS = "token_names"
    private const val KEY = "map"
    /** Hard ceiling on remembered mints. Oldest-resolved entries are evicted past it. */
    private const val MAX = 400

    private var prefs: SharedPreferences? = null
    /**
     * Insertion order drives eviction: the first key is always the least recently remembered.
     */
    private val mem = LinkedHashMap<String, Name>()
    private var loaded = false

    /** Wire up persistence. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Lazy, idempotent — the map is only materialised the first time anything asks. */
    private fun ensureLoaded() {
        if (loaded) return
        // Set before parsing, so a corrupt blob is attempted only once. Entries parsed before a
        // failure stay in memory.
        loaded = true
        val raw = prefs?.getString(KEY, null) ?: return
        runCatching {
            val json = JSONObject(raw)
            json.keys().forEach { mint ->
                val o = json.optJSONObject(mint) ?: return@forEach
                val symbol = o.optString("s")
                // Entries without a symbol are dropped on load.
                if (symbol.isNotBlank()) {
                    mem[mint] = Name(symbol, o.optString("n").ifBlank { symbol }, o.optString("i").ifBlank { null })
                }
            }
        }
    }

    /**
     * Remember what this mint is. [fallback] symbols are rejected, as are blank
     * mints and symbols. A blank [name] falls back to the symbol.
     */
    @Synchronized
    fun remember(mint: String, symbol: String, name: String, fallback: Boolean, image: String? = null) {
        if (fallback || mint.isBlank() || symbol.isBlank()) return
        ensureLoaded()
        val key = mint.trim()
        // Prefer a new http image; otherwise keep the one already stored for this mint.
        val img = image?.takeIf { it.startsWith("http") } ?: mem[key]?.image
        mem.remove(key) // re-insert at the tail so eviction stays oldest-resolved-first
        mem[key] = Name(symbol, name.ifBlank { symbol }, img)
        // Evict the oldest-resolved entries past the ceiling.
        while (mem.size > MAX) mem.remove(mem.keys.first())
        persist()
    }

    /** Name for a mint (exact match first, then case-insensitively), or null if never seen. */
    @Synchronized
    fun lookup(mint: String): Name? {
        ensureLoaded()
        val key = mint.trim()
        // The case-insensitive fallback is a linear scan over at most MAX entries.
        return mem[key] ?: mem.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }

    /**
     * Rewrites the whole map as one JSON string on every call. The "i" key is omitted when there
     * is no image.
     */
    private fun persist() {
        val p = prefs ?: return
        val json = JSONObject()
        mem.forEach { (mint, n) ->
            json.put(mint, JSONObject()
                .put("s", n.symbol).put("n", n.name)
                .apply { if (n.image != null) put("i", n.image) })
        }
        p.edit().putString(KEY, json.toString()).apply()
    }
}
