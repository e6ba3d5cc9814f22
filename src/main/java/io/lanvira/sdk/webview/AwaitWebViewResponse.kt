/*
 * Sends one serialized request to the WebView and suspends until a reply string arrives on a
 * channel registered under the request id, then turns that string into an IFrameResponse. The
 * channel goes into the handler's shared map before sending so the reply can be routed to it. The
 * send runs on the main thread, while the wait stays on the caller's context. The success body is
 * always decoded as a CreateAdditionalWalletResponse, and any decoding failure becomes a
 * response_not_deserializable error instead of an exception.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Handles the request and response coordination for a single iframe request.
 */
internal class AwaitWebViewResponse(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<*>,
    private val serializedRequest: String,
) {
    suspend operator fun invoke(): IFrameResponse<*> {
        val requestId = request.id
        // The default rendezvous channel makes receive suspend until a reply is sent. Nothing here
        // limits the wait; PerformIFrameRequest bounds it with withTimeout.
        val responseChannel = Channel<String>()
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        withContext(Dispatchers.Main) {
            sendRequestToWebView(serializedRequest, handler)
        }

        val response = responseChannel.receive()
        handler.printLog("Received webview result! $response")

        return try {
            // Any reply whose text contains error anywhere, whether in a key or a value, takes the
            // error branch.
            if (response.contains("error")) {
                val errorResponse = handler.json.decodeFromString<LanviraIFrameErrorResponse>(response)
                handler.printErrorLog("Error received in post message! $errorResponse")
                IFrameResponse.Error(
                    errorCode = errorResponse.error.type,
                    errorDescription = errorResponse.error.message
                )
            } else {
                val successResponse = handler.json.decodeFromString<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(response)
                handler.printLog("Success received in post message! $successResponse")
                IFrameResponse.Success(successResponse)
            }
        } catch (exception: Exception) {
            handler.printErrorLog(
                "We don't support the response type structure in the received message! Message: $response.\nError: ${exception.message}"
            )
            IFrameResponse.Error(
                errorCode = "response_not_deserializable",
                errorDescription = "The iFrame response couldn't be deserialized"
            )
        }
    }
}
