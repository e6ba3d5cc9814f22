package online.galvivio.runner.net

/**
 * Build-id → name map loaded from the runner pit-gates endpoint and
 * cached in memory for 10 minutes. On network errors the cache is left
 * unchanged.
 */
object GateNames {

    private const val TTL_MS = 10 * 60_000L  // 10 min

    /**
     * Always replaced whole, never mutated, so readers see either the old or the new map.
     */
    @Volatile private var cache: Map<String, String> = emptyMap()
    @Volatile private var fetchedAtMs: Long = 0L

    /**
     * Return the cached name for [buildId], or null if it is not
     * known. Does NOT fetch — call [ensureLoaded] on a background
     * thread before rendering.
     */
    fun nameFor(buildId: String?): String? =
        buildId?.let { cache[it] }

    /** Refresh the cache if stale. */
    fun ensureLoaded() {
        val now = System.currentTimeMillis()
        // An empty cache always refetches, even within the 600,000 ms window.
        if (cache.isNotEmpty() && now - fetchedAtMs < TTL_MS) return
        val resp = runCatching { ButterApi.getJson("/api/v1/runner/pit-gates") }.getOrNull() ?: return
        val arr = resp.optJSONArray("gates") ?: return
        val next = HashMap<String, String>(arr.length())
        for (i in 0 until arr.length()) {
            val g = arr.optJSONObject(i) ?: continue
            val bid = g.optString("build_id").takeIf { it.isNotBlank() } ?: continue
            val name = g.optString("name").takeIf { it.isNotBlank() } ?: continue
            next[bid] = name
        }
        // An empty or fully invalid response keeps the old map and timestamp, so the next call
        // retries.
        if (next.isNotEmpty()) { cache = next; fetchedAtMs = now }
    }
}
