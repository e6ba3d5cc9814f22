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
 * Stores a channel under request.id, posts the request on Main, then suspends on receive until a
 * reply arrives. This function sets no time limit itself.
 */
internal suspend fun RealWebViewHandler.awaitSolanaSignTransactionResponse(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String
): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<io.lanvira.wallet.webview.SolanaSignTransactionResponseData>> {
    // this code needs to:
    // send a post message to the webview

    // start an awaiter here
    val responseChannel: Channel<String> = Channel()

    // we start waiting for the response from the webview
    requestToStringResponseChannelMap[request.id] = responseChannel

    // we can't post messages if we're not on the Main thread
    withContext(Dispatchers.Main) {
        // The channel is registered before this post so that it is already in the map when the
        // reply is delivered.
        postRequestToIframe(serializedRequest)
    }

    // we receive the response from the webview through the channel
    val webviewResult = responseChannel.receive()

    printLog("Received webview result! $webviewResult")

    return try {
        // a response containing "error" is treated as an error response
        if (webviewResult.contains("error")) {
            // This branch is chosen whenever "error" appears anywhere in the raw text, even if the
            // reply was not decoded as an error.
            val errorResponse =
                json.decodeFromString<LanviraIFrameErrorResponse>(webviewResult)
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(
                errorResponse.error.type,
                errorResponse.error.message
            )
        } else {
            val successResponse =
                json.decodeFromString<LanviraIFrameSuccessResponse.WalletRpcResponse<io.lanvira.wallet.webview.SolanaSignTransactionResponseData>>(webviewResult)
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(
                successResponse
            )
        }
    } catch (e: Exception) {
        // Reached when decoding throws in either branch. The unparsed reply goes to the log for
        // inspection.
        printErrorLog("We don't support the response type structure in the received message! Message: $webviewResult.\nError: ${e.message}")
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized"
        )
    }
}
