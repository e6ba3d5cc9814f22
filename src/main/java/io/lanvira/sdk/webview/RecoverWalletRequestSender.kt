/*
 * Sends a recover-wallet request to the web view and turns the reply into an IFrameResponse. It
 * first waits for the web view to report ready. It then serializes the request with the handler's
 * Json and may push the current MFA token. Finally it hands the JSON to
 * RecoverWalletResponseReceiver, which posts it and waits for the matching reply. Only that
 * receive step runs under the timeout, and each failing stage returns its own error type rather
 * than throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeout

internal class RecoverWalletRequestSender(
    private val request: LanviraIFrameRequest<RecoverWalletRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(mfaToken: String?) : IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
        // A request whose event is Ready skips the wait. Any other event returns
        // ready_request_timed_out when awaitReady reports failure, before anything is encoded or
        // posted.
        if (request.event != LanviraEventType.Ready) {
            val result = handler.awaitReady()
            if (result.isFailure) {
                handler.printErrorLog("Webview ready state failure while " +
                        "performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out", message ="The lanvira ready request timed out."
                )
            }
        }

        // Encoding errors are logged and turned into null, so the single null check below is the
        // one place that returns request_not_serializable.
        val requestJson: String? = try {
            handler.json.encodeToString(
                LanviraIFrameRequest.serializer(RecoverWalletRequestData.serializer()), request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }
        if (requestJson == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable", message = "The lanvira IFrame request type is not serializable."
            )
        }

        // Todo: revisit this logic
        // Sync the mfa token
        if (request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready) {
            // This runs before the post and outside the timeout below, so the token sync always
            // happens ahead of the request.
            handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // timeout is in milliseconds. When it expires, a CancellationException is thrown out
            // of the receiver's suspended receive and mapped below to request_timed_out. Any other
            // cancellation caught here gets the same result.
            withTimeout(timeout) {
                RecoverWalletResponseReceiver(handler, request, requestJson)()
            }
        } catch (e: CancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out", message = "The lanvira IFrame request timed out."
            )
        }
    }
}
