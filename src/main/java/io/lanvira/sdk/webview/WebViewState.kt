/*
 * Stores readiness in a StateFlow; awaitReady suspends until the flag is true and returns at once
 * if it already is.
 */
package io.lanvira.sdk.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Thread-safe readiness state for the embedded WebView. */
internal class WebViewState {
    private val readyState = MutableStateFlow(false)

    val isReady: Boolean get() = readyState.value

    fun setReady(ready: Boolean) {
        readyState.value = ready
    }

    suspend fun awaitReady() {
        readyState.first { it }
    }
}
