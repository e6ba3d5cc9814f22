/*
 * Fetches bars for the run's mint; any thrown exception yields null instead of propagating.
 */
package online.galvivio.runner.ui.screens

import online.galvivio.runner.data.Run
import online.galvivio.runner.net.Bar
import online.galvivio.runner.net.BarsRepo

internal suspend fun fetchBars(run: Run): List<Bar>? = runCatching { BarsRepo.fetch(run.mint) }.getOrNull()
