package online.galvivio.runner.net

import kotlinx.coroutines.delay

/** After 8 s, flags a fill that is still in progress with a pending notice. */
internal suspend fun markPendingAfterDelay() {
    delay(8000L)
    val cur = FillJob._state.value
    // A fill that is done, failed or never started gets no pending notice.
    if (cur.phase != FillJob.Phase.DONE && cur.phase != FillJob.Phase.FAILED && cur.phase != FillJob.Phase.IDLE) {
        FillJob._state.value = cur.copy(pendingNotice = true)
    }
}
