package online.galvivio.runner.ui.screens

// Default content type for withdrawal list items: none.
object MoneyScreensKtWithdrawalsItemsDefault1 : (Any?) -> Void? {
    /**
     * Always null, so every withdrawal row shares one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
