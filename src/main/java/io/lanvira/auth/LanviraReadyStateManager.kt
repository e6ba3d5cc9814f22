package io.lanvira.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class LanviraReadyStateManager {
    private val readyState = MutableStateFlow(false)

    /**
     * Setting false makes later awaitReady calls suspend again until true is set.
     */
    fun setReady(ready: Boolean) {
        readyState.value = ready
    }

    // Suspends until the ready state becomes true
    suspend fun awaitReady() {
        readyState.first { it }
    }
}
