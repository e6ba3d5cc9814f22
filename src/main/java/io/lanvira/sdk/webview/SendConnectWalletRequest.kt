/*
 * Sends a connect-wallet request to the webview iframe and returns the outcome as an
 * IFrameResponse. It waits for the iframe to be ready, encodes the request to JSON, pushes the MFA
 * token for ordinary events, and then hands the encoded text to awaitConnectWalletResponse under a
 * time limit. Each failure along the way returns its own error type instead of throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal suspend fun RealWebViewHandler.sendConnectWalletRequest(
    mfaToken: String,
    request: LanviraIFrameRequest<ConnectWalletRequestData>,
    timeout: Long
): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
    // Wait for LanviraIframe to be ready before sending requests. We won't check for ready request types.
    if (request.event !== LanviraEventType.Ready) {
        // Skipped for Ready events. A failed ready wait returns before anything is encoded or
        // sent.
        val awaitReadyResult = awaitReady()
        if (awaitReadyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    val serializedRequest: String? =
        try {
            json.encodeToString(request)
        } catch(e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            null
        }

    // A null here means the encoder threw above, so the request is never posted.
    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // We only want to set the MFA token on the Iframe if the request type is not SetMfaToken or ClearMfa or Ready
    if (request.event !== LanviraEventType.SetMfaToken && request.event !== LanviraEventType.ClearMfa && request.event !== LanviraEventType.Ready) {
        // The token is pushed before the request is posted.
        syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // Only the post-and-reply phase is timed, not the ready wait or the token sync. When time
        // runs out, withTimeout throws TimeoutCancellationException, a CancellationException, and
        // the catch turns it into request_timed_out.
        withTimeout(timeout) {
            awaitConnectWalletResponse(
                request,
                serializedRequest
            )
        }
    } catch (e: CancellationException) {
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out."
        )
    }
}
