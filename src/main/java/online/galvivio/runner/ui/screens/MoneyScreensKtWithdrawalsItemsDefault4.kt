/*
 * Looks up the withdrawal at a lazy-list index and draws it with WithdrawalRow; the item scope is
 * accepted but not read.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import online.galvivio.runner.net.WithdrawApi

// Renders the withdrawal row for a list index.
class MoneyScreensKtWithdrawalsItemsDefault4(
    val items: List<WithdrawApi.Withdrawal>,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Index must lie within 0 until items.size, or this lookup throws.
        val withdrawal = items[index]

        WithdrawalRow(withdrawal)
    }
}
