package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.ButterRepo
import online.galvivio.runner.net.TopRatsBoard

/** Current top-40 board for the active quote, or the failure. */
internal suspend fun fetchTopRats(quote: String): Result<TopRatsBoard> = try {
        Result.success(ButterRepo.topRats(quoteCcy = quote))
} catch (e: Throwable) {
    // Any Throwable from the fetch is returned as a failure, never rethrown.
    Result.failure(e)
}
