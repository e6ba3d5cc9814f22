package online.galvivio.runner.ui.screens

// Maps a list index to the content type of the item at that index.
class MoneyScreensKtWithdrawalsItemsDefault3(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    /**
     * Same index lookup as the key mapper; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
