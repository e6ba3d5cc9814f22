/*
 * Sends a Solana sign-transaction RPC request to the webview iframe and returns a typed
 * IFrameResponse. The steps run in a fixed order: ready check, JSON encoding, MFA token sync, then
 * a timed wait in awaitSolanaSignTransactionResponse. That helper posts the text and receives the
 * reply matched by request id. Errors from each step come back as values rather than exceptions.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal suspend fun RealWebViewHandler.sendSolanaSignTransactionRequest(
    mfaToken: String,
    request: LanviraIFrameRequest<RpcRequestData>,
    timeout: Long
): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<io.lanvira.wallet.webview.SolanaSignTransactionResponseData>> {
    // Wait for LanviraIframe to be ready before sending requests. We won't check for ready request types.
    if (request.event !== LanviraEventType.Ready) {
        val awaitReadyResult = awaitReady()
        if (awaitReadyResult.isFailure) {
            // This branch is reached only when awaitReady reports failure, and it returns its own
            // ready_request_timed_out type.
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    val serializedRequest: String? =
        try {
            // Any encoding exception is caught and turned into null, which the check below reports
            // as request_not_serializable.
            json.encodeToString(request)
        } catch(e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            null
        }

    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // We only want to set the MFA token on the Iframe if the request type is not SetMfaToken or ClearMfa or Ready
    if (request.event !== LanviraEventType.SetMfaToken && request.event !== LanviraEventType.ClearMfa && request.event !== LanviraEventType.Ready) {
        // Not called for SetMfaToken, ClearMfa or Ready, so those events are sent without a token
        // push first.
        syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // With a timeout of 5000, a reply that has not arrived 5000 ms after this block starts
        // cancels the channel receive, and the catch below returns request_timed_out.
        withTimeout(timeout) {
            awaitSolanaSignTransactionResponse(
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
