package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Registers a channel under request.id, posts the request, then suspends until a reply is sent on
 * that channel. There is no timeout here; callers wrap this in withTimeout.
 */
internal suspend fun RealWebViewHandler.awaitConnectWalletResponse(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String
): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
    // this code needs to:
    // send a post message to the webview

    // start an awaiter here
    val responseChannel: Channel<String> = Channel()

    // we start waiting for the response from the webview
    requestToStringResponseChannelMap[request.id] = responseChannel

    // we can't post messages if we're not on the Main thread
    withContext(Dispatchers.Main) {
        // Runs after the channel is stored in the map, so the entry already exists when the
        // iframe's reply comes back.
        postRequestToIframe(serializedRequest)
    }

    // we receive the response from the webview through the channel
    val webviewResult = responseChannel.receive()

    printLog("Received webview result! $webviewResult")

    return try {
        // a response containing "error" is treated as an error response
        if (webviewResult.contains("error")) {
            // The check is a plain substring match on the raw text. Any reply containing "error"
            // anywhere is decoded as LanviraIFrameErrorResponse.
            val errorResponse =
                json.decodeFromString<LanviraIFrameErrorResponse>(webviewResult)
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(
                errorResponse.error.type,
                errorResponse.error.message
            )
        } else {
            val successResponse =
                json.decodeFromString<LanviraIFrameSuccessResponse.ConnectWalletResponse>(webviewResult)
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(
                successResponse
            )
        }
    } catch (e: Exception) {
        // Reached when either decode fails, for example an "error"-containing reply that lacks the
        // error-response shape. The raw reply is logged.
        printErrorLog("We don't support the response type structure in the received message! Message: $webviewResult.\nError: ${e.message}")
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized"
        )
    }
}
