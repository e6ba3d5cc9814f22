/*
 * Posts a serialized clear-MFA request to the WebView iframe and suspends until a reply string
 * arrives on a channel registered under the request id. The reply is then decoded into a typed
 * success or error. Any decoding failure becomes an IFrameResponse.Error instead of an exception.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

internal suspend fun RealWebViewHandler.awaitClearMfaResponse(
    request: LanviraIFrameRequest<ClearMfaRequestData>,
    serializedRequest: String
): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
    // Create a channel and add it to the map with request id as key.
    val id = request.id
    val channel = Channel<String>()
    // The entry is made before posting, so the channel is already in the map by the time the
    // iframe can reply.
    requestToStringResponseChannelMap[id] = channel

    // Send the request to the iframe in WebView.
    withContext(Dispatchers.Main) {
        postClearMfaRequest(serializedRequest)
    }

    // Wait for the response to be received.
    val message = channel.receive()
    // receive has no limit of its own; the time bound comes from the caller's withTimeout.
    printLog("Received webview result! $message")

    // Return error or success based on message response.
    return try {
        // Any message containing the substring "error" anywhere, even inside a success payload's
        // values, is decoded as an error response.
        if (message.contains("error")) {
            val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(message)
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(errorResponse.error.type, errorResponse.error.message)
        } else {
            val successResponse = json.decodeFromString<LanviraIFrameSuccessResponse.ClearMfaResponse>(message)
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(successResponse)
        }
    } catch (e: Exception) {
        // Failures from either decode end here, so callers receive a response_not_deserializable
        // result rather than an exception.
        printErrorLog(
            "We don't support the response type structure in the received message! Message: $message.\n" +
                "Error: ${e.message}"
        )
        IFrameResponse.Error(
            "response_not_deserializable", "The iFrame response couldn't be deserialized"
        )
    }
}
