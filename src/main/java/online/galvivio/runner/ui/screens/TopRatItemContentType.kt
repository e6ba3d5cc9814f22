package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.TopRatRow

/** No content type; the item at the index is still looked up. */
private class TopRatItemContentType(private val items: List<TopRatRow>) : (Int) -> Any? {
    /**
     * The result is always null, but an out-of-range index still throws.
     */
    override fun invoke(index: Int) = items[index].let { null }
}
