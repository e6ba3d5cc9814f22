package online.galvivio.runner.net

/** Waits until the fill with [fillId] has settled. */
internal suspend fun awaitFillSettled(fillId: Long): TradeConfirm.Settled =
    TradeConfirm.awaitFill(fillId)
