package online.galvivio.runner.data

/**
 * A null stashUsd means unknown, which is different from zero.
 */
data class Rat(
    val handle: String, val number: Int, val tier: Tier, val streak: Int,
    val stashSol: Double, val houseCutPct: Double,
    /** ETH stash. */
    val stashEth: Double = 0.0,
    /** USD stash, if known. */
    val stashUsd: Double? = null,
)
