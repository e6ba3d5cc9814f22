package online.galvivio.runner.ui.screens

// Maps a list index to the key of the item at that index.
class MoneyScreensKtWithdrawalsItemsDefault2(
    val key: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the range of items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
