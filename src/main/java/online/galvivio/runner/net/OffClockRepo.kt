package online.galvivio.runner.net

import online.galvivio.runner.data.Runner
import org.json.JSONArray

/**
 * Fetches the off-clock feed, newest first, and maps its cards to runners
 * via [OfferMapper].
 */
object OffClockRepo {

    /** Pull the current off-clock feed as runners (newest-first), or empty. */
    fun fetch(limit: Int = 50, windowMin: Int = 5): List<Runner> {
        // Always requested newest first; windowMin is sent as the window parameter.
        val json = ButterApi.getJson("/api/v1/runner/offclock?limit=$limit&window=$windowMin&sort=newest")
        // A reply without "cards" yields an empty list rather than an error.
        val arr: JSONArray = json.optJSONArray("cards") ?: return emptyList()
        return OfferMapper.parseArray(arr)
    }
}
