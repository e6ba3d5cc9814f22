package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.SearchItem

/**
 * The index must lie within items; otherwise items[index] throws IndexOutOfBoundsException.
 */
internal class SearchResultKeyLambda(
    private val key: (SearchItem) -> Any,
    private val items: List<SearchItem>,
) : (Int) -> Any {
    // Maps a list index to the key of the item at that index.
    override fun invoke(index: Int): Any = key(items[index])
}
