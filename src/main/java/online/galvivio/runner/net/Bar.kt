package online.galvivio.runner.net

/** One candle on a mint's chart. */
data class Bar(
    val time: Long,
    val open: Float,
    val high: Float,
    val low: Float,
    val close: Float,
    val volume: Float,
    val forming: Boolean,
    val holders: Long? = null,
)
