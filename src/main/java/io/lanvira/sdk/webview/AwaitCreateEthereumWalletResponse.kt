package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

internal suspend fun RealWebViewHandler.awaitCreateEthereumWalletResponse(
    request: LanviraIFrameRequest<CreateEthereumWalletRequestData>,
    serializedRequest: String
): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    // Create a channel and add it to the map with request id as key.
    val id = request.id
    val channel = Channel<String>()
    // Must come before the post below, or an early reply would find no channel for this id.
    requestToStringResponseChannelMap[id] = channel

    // Send the request to the iframe in WebView.
    withContext(Dispatchers.Main) {
        // WebView calls must run on the main thread, so only the post switches there. Receiving
        // resumes on the caller's context.
        postCreateEthereumWalletRequest(serializedRequest)
    }

    // Wait for the response to be received.
    val message = channel.receive()
    printLog("Received webview result! $message")

    // Return error or success based on message response.
    return try {
        // Any message containing "error" anywhere is decoded as LanviraIFrameErrorResponse. If
        // either decode fails, the catch returns response_not_deserializable instead of throwing.
        if (message.contains("error")) {
            val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(message)
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(errorResponse.error.type, errorResponse.error.message)
        } else {
            val successResponse = json.decodeFromString<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>(message)
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(successResponse)
        }
    } catch (e: Exception) {
        printErrorLog(
            "We don't support the response type structure in the received message! Message: $message.\n" +
                "Error: ${e.message}"
        )
        IFrameResponse.Error(
            "response_not_deserializable", "The iFrame response couldn't be deserialized"
        )
    }
}
