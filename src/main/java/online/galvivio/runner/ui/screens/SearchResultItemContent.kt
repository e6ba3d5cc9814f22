package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import online.galvivio.runner.net.SearchItem

/**
 * `itemContent` lambda for the search results list. Builds a [ResultRow] for the
 * item at the given index, using `nowMs` and a click action that calls `onOpen`
 * with that item.
 */
internal class SearchResultItemContent(
    private val items: List<SearchItem>,
    private val nowMs: Long,
    private val onOpen: (SearchItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Keyed on onOpen and item, so recompositions reuse the same click lambda. A new one is
        // built only when either of them changes.
        val onOpenClick: () -> Unit = remember(onOpen, item) { { onOpen(item) } }
        ResultRow(item, nowMs, onOpenClick)
    }
}
