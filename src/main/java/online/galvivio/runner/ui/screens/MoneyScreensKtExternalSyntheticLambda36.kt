/*
 * Stores sixteen values for a balances block, among them the balance map, loading and error state
 * and three callbacks. It hands them to that block unchanged each time it is called with a
 * Composer and a flags int.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer

// Recomposition callback that re-invokes the balances block with its captured arguments.
class MoneyScreensKtExternalSyntheticLambda36(
    val selectedRound: String,
    val targetActive: String,
    val safeSlot: String,
    val defaultUnit: String,
    val isLightMode: Boolean,
    val activeBalance: Double,
    val balances: Map<String, Double>,
    val loadingBalances: Boolean,
    val errorBalances: String,
    val poolUrl: String,
    val rewardCoarse: (String) -> Unit,
    val roundInfoPage: Double?,
    val onSetRoundInfoPage: () -> Unit,
    val apiLoad: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // Four String fields sit in a row before the Boolean, so their order here must match the
        // block's parameters exactly.
        `moneyScreenContent$lambda$47`(
            selectedRound, targetActive, safeSlot, defaultUnit, isLightMode, activeBalance, balances,
            loadingBalances, errorBalances, poolUrl, rewardCoarse, roundInfoPage, onSetRoundInfoPage,
            apiLoad, changed, defaults, composer, flags
        )
    }
}
