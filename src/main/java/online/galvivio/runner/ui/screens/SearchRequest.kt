package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.SearchApi
import online.galvivio.runner.net.SearchResult

/**
 * Reads chain and more when called; any thrown exception becomes a failed Result.
 */
private suspend fun searchRequest(
    q: String,
    chain: MutableState<String>,
    more: MutableState<Boolean>
): Result<SearchResult> = runCatching { SearchApi.search(q, chain.value, more.value) }
