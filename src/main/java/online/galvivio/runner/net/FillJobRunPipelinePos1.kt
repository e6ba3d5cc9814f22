package online.galvivio.runner.net

import org.json.JSONObject

/** Reads the position row for [mint] on [chain]; null when the lookup fails. */
internal suspend fun fillJobRunPipelinePos1(mint: String, chain: String): JSONObject? = try {
    // optJSONObject also gives null when the response lacks a position object.
    ActionTrade.position(mint, chain).optJSONObject("position")
} catch (_: Throwable) { null }
