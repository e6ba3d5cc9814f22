package online.galvivio.runner.net

/** The seasonal Top Rats board: top rows, the caller's own row, and the gap to the top 40. */
data class TopRatsBoard(
    val seasonLabel: String,
    val secondsRemaining: Int,
    val potSol: Double?,
    val racing: Int,
    val rows: List<TopRatRow>,
    val me: TopRatRow?,
    val gapToTop40Sol: Double?,
)
