/*
 * Holds fixed user-facing text on how exits are held and how trades are signed. amountBounds
 * builds the allowed-amount line from a minimum and an optional maximum, both formatted by
 * Fmt.sol.
 */
package online.galvivio.runner.data

/** Fixed custody and trade-signing copy shown to the user. */
object CustodyCopy {
    const val EXITS_ARE_RULES =
        "The exits are rules our watcher holds, not orders resting on a DEX. " +
            "They fire when the price reaches them."

    const val TRADE_SIGNING_LONG =
        "You granted one-tap once. Larder signs this trade inside that grant " +
            "— no wallet opens and nothing asks you to sign again. " +
            "Larder never holds your SOL; the stash is your own Lanvira wallet."

    const val TRADE_SIGNING_SHORT = "ONE-TAP IS ARMED · NO WALLET OPENS"

    const val TRADE_SIGNING_UNGRANTED =
        "No one-tap yet, so every trade needs your signature and the exits " +
            "cannot arm. Grant once and both stop being your problem."

    /**
     * A null maxSol prints no upper bound and says the maximum is unknown; otherwise both bounds
     * are shown.
     */
    fun amountBounds(minSol: Double, maxSol: Double?): String =
        if (maxSol == null) {
            "FROM ${Fmt.sol(minSol)} SOL · MAX UNKNOWN UNTIL WE CAN READ YOUR STASH"
        } else {
            "FROM ${Fmt.sol(minSol)}" + "" +
                "${Fmt.sol(maxSol)} SOL · AFTER FEE AND GAS RESERVE"
        }
}
