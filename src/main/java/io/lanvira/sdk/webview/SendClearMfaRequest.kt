package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout

/**
 * A failed step never throws. Readiness, encoding and timeout failures each return
 * IFrameResponse.Error with its own type.
 */
internal suspend fun RealWebViewHandler.sendClearMfaRequest(
    request: LanviraIFrameRequest<ClearMfaRequestData>,
    timeout: Long,
    token: String
): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {

    // Wait for ready state for the current event, unless the request is already for the ready event.
    if (request.event != LanviraEventType.Ready) {
        val isReady = awaitReady()
        if (!isReady.isSuccess) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
        }
    }

    // Serialize request to a string that can be passed to iframe.
    val serializedRequest = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(ClearMfaRequestData.serializer()), request
        )
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    // If the request can't be serialized, end the iframe request with an error.
    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            "request_not_serializable", "The lanvira IFrame request type is not serializable."
        )
    }

    // Sync MFA token to iframe.
    if (request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa && request.event != LanviraEventType.Ready) {
        // Runs only after encoding succeeded, so a request that can't be serialized never pushes
        // the token.
        syncMfaTokenToIframe(token)
    }

    // Await a response from the iframe, and return an error if it times out per the timeout parameter.
    return try {
        // Bounds posting and the reply wait, but not the ready wait above. withTimeout throws a
        // CancellationException subtype, caught below. A timeout of zero or less fails at once,
        // without posting.
        withTimeout(timeout) {
            awaitClearMfaResponse(request, serializedRequest)
        }
    } catch (e: CancellationException) {
        IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
