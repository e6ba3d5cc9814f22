package online.galvivio.runner.net

import kotlinx.coroutines.CoroutineScope

/** Runner quote for the given stack; any failure is captured in the returned [Result]. */
suspend fun CoroutineScope.quoteStack(solIn: Double): Result<Pair<Int, String>> =
        runCatching { ButterRepo.quoteRunner(solIn) }
