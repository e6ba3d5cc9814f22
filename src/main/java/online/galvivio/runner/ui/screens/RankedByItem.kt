package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

/** Shows which ranking the result list uses. */
fun LazyListScope.rankedByItem(rankedBy: String) {
    // The same line searchResultsItem shows under its header, as its own item.
    item { RankedByLine(rankedBy) }
}
