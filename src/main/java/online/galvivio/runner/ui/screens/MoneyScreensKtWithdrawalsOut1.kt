package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.WithdrawApi

// Loads the latest 50 withdrawals, wrapping any failure in the result.
suspend fun withdrawalHistory(): Result<List<WithdrawApi.Withdrawal>> = runCatching { WithdrawApi.history(50) }
