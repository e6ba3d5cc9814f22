package online.galvivio.runner.net

import online.galvivio.runner.data.WatcherState

/**
 * The watcher is awake when the backend lists Solana as a protected chain.
 */
object WatcherWatch {
    /**
     * Any failure, whether network, parsing or a missing "ok", reads as DOZING. The chain name is
     * matched ignoring case.
     */
    fun poll(): WatcherState = try {
        val r = ButterApi.getJson("/api/v1/risk/protected_chains")
        if (!r.optBoolean("ok", false)) WatcherState.DOZING else {
            val chains = r.optJSONArray("chains")
            var awake = false
            if (chains != null) for (i in 0 until chains.length())
                if (chains.optString(i).equals("solana", true)) awake = true
            if (awake) WatcherState.AWAKE else WatcherState.DOZING
        }
    } catch (t: Throwable) { WatcherState.DOZING }
}
