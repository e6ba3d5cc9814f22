/*
 * Models an iframe call's outcome as either an error type and message or a successful value.
 */
package io.lanvira.wallet.webview

import kotlin.jvm.JvmInline

sealed interface IFrameResponse<out T> {
    data class Error<T>(val type: String, val message: String) : IFrameResponse<T>
    @JvmInline
    value class Success<T>(val value: T) : IFrameResponse<T>
}
