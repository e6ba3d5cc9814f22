/*
 * Wraps the search call so that any exception it throws comes back as a failed Result.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.SearchApi
import online.galvivio.runner.net.SearchResult

suspend fun searchRequest(
    q: String,
    chain: String,
    more: Boolean
): Result<SearchResult> = runCatching { SearchApi.search(q, chain, more) }
