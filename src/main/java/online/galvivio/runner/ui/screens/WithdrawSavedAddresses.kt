package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.WithdrawApi

/** Saved recipient addresses for the selected chain (empty on any error). */
suspend fun loadSavedAddresses(chain: MutableState<String>): List<WithdrawApi.SavedAddress> =
    runCatching { WithdrawApi.savedAddresses(chain.value) }.getOrDefault(emptyList())
