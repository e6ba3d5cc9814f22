package online.galvivio.runner.net

/** Waits until the fill with [fillId] has settled. */
internal suspend fun fillJobRunPipelineSettled1(fillId: Long): TradeConfirm.Settled =
    TradeConfirm.awaitFill(fillId)
