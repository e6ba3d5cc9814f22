/*
 * Sends one typed request to the iframe and turns readiness, encoding and timeout failures into
 * IFrameResponse.Error values instead of throwing. Events other than Ready wait for readiness
 * first. The request is then encoded to JSON, the MFA token is synced for most events, and the
 * inner call runs under the given timeout.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal class PerformRequestLambda(
    @PublishedApi internal val handler: RealWebViewHandler,
) {

    @Suppress("TooGenericExceptionCaught", "LongMethod")
    suspend inline operator fun <reified T> invoke(
        request: LanviraIFrameRequest<T>,
        timeOutMillis: Long,
        token: String,
    ): IFrameResponse<out IFrameSuccessResult> {
        // Ready skips this wait; any other event returns ready_request_timed_out if awaitReady
        // yields a failed Result.
        if (request.event != LanviraEventType.Ready) {
            val result = handler.awaitReady()
            if (result.exceptionOrNull() != null) {
                handler.printErrorLog(
                    "Webview ready state failure while performing ${request.event} request.",
                )
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out.",
                )
            }
        }

        // An encoding exception becomes null, so the check below returns request_not_serializable.
        val serializableLanviraIFrameRequest = try {
            handler.json.encodeToString(request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        if (serializableLanviraIFrameRequest == null) {
            handler.printErrorLog(
                "Couldn't serialize iframe request for ${request.event} request.",
            )
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // The token sync is skipped for SetMfaToken, ClearMfa and Ready.
        if (
            request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready
        ) {
            handler.syncMfaTokenToIframe(token)
        }

        return try {
            withTimeout(timeOutMillis) {
                handler.performRequestInner(request, serializableLanviraIFrameRequest)
            }
        } catch (_: CancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
