package online.galvivio.runner.net

import org.json.JSONObject

/** Reads the position row for [mint] on [chain]; null when the lookup fails. */
internal suspend fun fillJobRunPipelinePos2(mint: String, chain: String): JSONObject? = try {
    // A response without a position object also yields null here.
    ActionTrade.position(mint, chain).optJSONObject("position")
} catch (_: Throwable) { null }
