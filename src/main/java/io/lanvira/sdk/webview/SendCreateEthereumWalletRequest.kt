/*
 * Runs a create-Ethereum-wallet request through the iframe in fixed steps: wait for ready unless
 * the event is Ready, serialize, sync the MFA token for most events, then post and await the reply
 * under a timeout. A failing step returns an IFrameResponse.Error with its own code instead of
 * throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun RealWebViewHandler.sendCreateEthereumWalletRequest(
    request: LanviraIFrameRequest<CreateEthereumWalletRequestData>,
    timeout: Long,
    token: String
): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    if (request.event != LanviraEventType.Ready) {
        val isReady = awaitReady()
        if (!isReady.isSuccess) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            // A failed ready check returns here, before anything is serialized or posted.
            return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
        }
    }

    val serializedRequest = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(CreateEthereumWalletRequestData.serializer()), request
        )
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        // An encoding failure yields null, so the check below returns request_not_serializable.
        null
    }
    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            "request_not_serializable", "The lanvira IFrame request type is not serializable."
        )
    }

    // SetMfaToken, ClearMfa and Ready events skip the sync; every other event has the token synced
    // before its request is posted.
    if (request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa && request.event != LanviraEventType.Ready) {
        syncMfaTokenToIframe(token)
    }

    return try {
        // withTimeout takes milliseconds, so 30000 gives the iframe thirty seconds.
        withTimeout(timeout) {
            awaitCreateEthereumWalletResponse(request, serializedRequest)
        }
    } catch (e: CancellationException) {
        // withTimeout throws TimeoutCancellationException, a subclass of this
        // CancellationException, and that is mapped to request_timed_out.
        IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
