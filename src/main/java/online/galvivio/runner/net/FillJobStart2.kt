package online.galvivio.runner.net

import kotlinx.coroutines.sync.withLock
import online.galvivio.runner.data.TicketContext

/**
 * Runs the pipeline for [ticket] while holding FillJob's mutex, so activations
 * run one at a time.
 */
internal suspend fun fillJobStart2(ticket: TicketContext) {
    // withLock releases the mutex even when runPipeline throws.
    FillJob.mutex.withLock { FillJob.runPipeline(ticket) }
}
