package online.galvivio.runner.net

import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor

/**
 * Payload for a buy/sell that couldn't fill. [action] picks the
 * follow-up, and [primaryLabel] is the matching button text.
 */
data class FillFail(
    val reason: String,
    val action: FillFailAction,
    val runnerId: String,
    val stack: Double,
    val cheese: Cheese,
    val floor: Floor,
) {
    /**
     * Each action has fixed button text. Because the when is exhaustive, a new FillFailAction
     * value needs a branch here.
     */
    val primaryLabel: String
        get() = when (action) {
            FillFailAction.ARM -> "ARM ONE-TAP · FEED THE STASH"
            FillFailAction.RETRY -> "TRY AGAIN"
            FillFailAction.PIT -> "BACK TO THE PIT"
        }
}
