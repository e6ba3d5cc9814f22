package online.galvivio.runner.data

import java.util.concurrent.ConcurrentHashMap

/** Lets each run id be claimed at most once. */
object OutcomeLatch {
    private val claimed = ConcurrentHashMap.newKeySet<String>()

    /**
     * Ids are trimmed, so " a" and "a" are one claim. Blank ids never claim. Claims last only
     * while the process lives.
     */
    fun tryClaim(runId: String): Boolean {
        val id = runId.trim()
        if (id.isEmpty()) return false
        return claimed.add(id)
    }

    fun wasClaimed(runId: String) = runId.trim() in claimed
}
