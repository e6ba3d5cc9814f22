package online.galvivio.runner.net

import org.json.JSONObject

/** Reads the position row for [mint] on [chain]; null when the lookup fails. */
internal suspend fun fillJobRunPipelinePos3(mint: String, chain: String): JSONObject? = try {
    // Missing position objects and failed lookups both come back as null.
    ActionTrade.position(mint, chain).optJSONObject("position")
} catch (_: Throwable) { null }
