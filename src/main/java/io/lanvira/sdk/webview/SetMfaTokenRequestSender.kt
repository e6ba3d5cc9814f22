/*
 * Sends a set-MFA-token request to the web view and returns the typed result. Unless the event is
 * Ready, it waits for the handler to report ready. It then encodes the request with
 * MfaSetTokenRequestData's serializer and runs SetMfaTokenResponseReceiver under a timeout. The
 * receiver posts the JSON and suspends until a reply arrives for this request id. Not-ready,
 * unencodable and timed-out cases each return a distinct IFrameResponse.Error instead of an
 * exception.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeout

internal class SetMfaTokenRequestSender(
    private val request: LanviraIFrameRequest<MfaSetTokenRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(mfaToken: String?) : IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
        if (request.event != LanviraEventType.Ready) {
            // A failed ready wait stops the request here, so nothing is encoded or posted when the
            // web view never became ready.
            val result = handler.awaitReady()
            if (result.isFailure) {
                handler.printErrorLog("Webview ready state failure while " +
                        "performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out", message ="The lanvira ready request timed out."
                )
            }
        }

        // Any exception thrown by the serializer is caught and logged, then reported through the
        // null check as request_not_serializable.
        val requestJson: String? = try {
            handler.json.encodeToString(
                LanviraIFrameRequest.serializer(MfaSetTokenRequestData.serializer()), request)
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
            // If the event is SetMfaToken, ClearMfa or Ready, the given mfaToken is not synced
            // here. Any other event pushes it to the iframe before the post.
            handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // The millisecond limit covers the post and the wait for the reply, but not the ready
            // wait or the encoding above.
            withTimeout(timeout) {
                SetMfaTokenResponseReceiver(handler, request, requestJson)()
            }
        } catch (e: CancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out", message = "The lanvira IFrame request timed out."
            )
        }
    }
}
