package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.SearchItem

/**
 * Maps a list index to the content type of the item at that index,
 * in the same way as [SearchResultKeyLambda] does for keys.
 */
internal class SearchResultContentTypeLambda(
    private val contentType: (SearchItem) -> Any?,
    private val items: List<SearchItem>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged. As with keys, an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
