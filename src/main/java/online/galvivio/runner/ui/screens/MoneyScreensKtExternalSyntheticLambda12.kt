/*
 * Holds twenty-one values fixed at construction. When called with a Composer and an int, it passes
 * all of them on to one screen function without checking, converting or changing any of them, so
 * nullable Double and Long fields arrive there as null when they were null.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer

// Recomposition callback that re-invokes the money screen content with its captured arguments.
class MoneyScreensKtExternalSyntheticLambda12(
    val teamProfile: Boolean,
    val myProfile: String,
    val activeToken: String,
    val minswitch: Double?,
    val currentSettings: Double?,
    val allowMimoClaims: Boolean,
    val allowReservePulseClaims: Boolean,
    val ownerWithdrawThresholdKas: Double?,
    val compoundEveryKas: Long?,
    val quoteTokenDelegate: String,
    val crawlerSettings: Boolean,
    val crawlers: String,
    val crawlerStatuses: String,
    val apiKeyInput: () -> Unit,
    val prevSessionRunning: (String) -> Unit,
    val prevSessionMaxSeconds: (String) -> Unit,
    val onSetTeamSelectedUserId: () -> Unit,
    val onCurrentSettings: () -> Unit,
    val onAction: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Flags is the only int supplied per call; changed and defaults stay as captured, so every
     * call reuses them.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Arguments are positional, so this order must match the target's parameters. Swapping two
        // String or Double? fields would still compile but feed the wrong values.
        `moneyScreenContent$lambda$68$lambda$67`(
            teamProfile, myProfile, activeToken, minswitch, currentSettings, allowMimoClaims,
            allowReservePulseClaims, ownerWithdrawThresholdKas, compoundEveryKas, quoteTokenDelegate,
            crawlerSettings, crawlers, crawlerStatuses, apiKeyInput, prevSessionRunning, prevSessionMaxSeconds,
            onSetTeamSelectedUserId, onCurrentSettings, onAction, changed, defaults, composer, flags
        )
    }
}
