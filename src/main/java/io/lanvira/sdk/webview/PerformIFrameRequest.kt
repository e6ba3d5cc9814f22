/*
 * Runs one create-additional-wallet request from start to finish: wait for the WebView to be
 * ready, serialize the request, push the current MFA token, then hand off to AwaitWebViewResponse
 * under a timeout. A failing step returns an IFrameResponse.Error with its own code rather than
 * throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout

internal class PerformIFrameRequest(
    private val request: LanviraIFrameRequest<CreateAdditionalWalletRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long
) {
    suspend operator fun invoke(currentJwt: String?): IFrameResponse<*> {
        // Ready requests skip the readiness wait. Every other event returns
        // ready_request_timed_out whenever awaitReady reports failure, whatever the cause.
        if (request.event != LanviraEventType.Ready) {
            val readyStateResult = handler.awaitReady()
            if (readyStateResult.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    errorCode = "ready_request_timed_out",
                    errorDescription = "The lanvira ready request timed out."
                )
            }
        }

        // Encoding failures are logged and folded into null, so the single check below returns
        // request_not_serializable.
        val serializedRequest =
            try {
                handler.json.encodeToString(
                    LanviraIFrameRequest.serializer(CreateAdditionalWalletRequestData.serializer()),
                    request
                )
            } catch (exception: Exception) {
                handler.printErrorLog("Error encoding iframe request: $exception")
                null
            }
        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                errorCode = "request_not_serializable",
                errorDescription = "The lanvira IFrame request type is not serializable."
            )
        }

        // Token sync is skipped for Ready and for the events that set or clear the token
        // themselves.
        if (
            request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready
        ) {
            handler.syncMfaTokenToIframe(currentJwt)
        }

        return try {
            // The timeout, in milliseconds, covers only sending the request and waiting for the
            // reply; the readiness wait and token sync above are not counted.
            withTimeout(timeout) {
                AwaitWebViewResponse(
                    handler = handler,
                    request = request,
                    serializedRequest = serializedRequest
                )()
            }
        } catch (exception: CancellationException) {
            // withTimeout signals expiry with TimeoutCancellationException, which is a
            // CancellationException, so a timeout maps to request_timed_out.
            IFrameResponse.Error(
                errorCode = "request_timed_out",
                errorDescription = "The lanvira IFrame request timed out."
            )
        }
    }
}
