package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.TopRatRow

/** Lazy-list key lookup: applies [key] to the index and the item stored there. */
private class TopRatItemKey(
    private val key: (index: Int, item: TopRatRow) -> Any,
    private val items: List<TopRatRow>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
