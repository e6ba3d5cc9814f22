package online.galvivio.runner.net

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Looks up the fill with the given id for the mint on the chain. Returns null if the lookup fails.
 */
suspend fun CoroutineScope.fillById(fillId: Long, mint: String, chain: String): JSONObject? =
        runCatching { ActionTrade.fillById(fillId, mint, chain) }.getOrNull()
