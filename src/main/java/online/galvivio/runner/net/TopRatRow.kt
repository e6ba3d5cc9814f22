package online.galvivio.runner.net

/** One row on the Top Rats board. */
data class TopRatRow(
    val rank: Int,
    val handle: String,
    val ratNumber: Int,
    val haul: Double,
    val runsSent: Int,
    val hitRate: Double?,
    val tierLabel: String = "",
)
