/*
 * Generic form of AwaitWebViewResponse: it registers a reply channel under the request id, sends
 * the serialized request on the main thread, suspends until the reply arrives, and decodes it.
 * Because invoke is inline with a reified R, each call site picks the success type the reply is
 * decoded into, rather than using one fixed type.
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
internal class PerformRequestAction(
    val handler: RealWebViewHandler,
    val request: LanviraIFrameRequest<*>,
    val serializedRequest: String,
) {
    /**
     * R must be a type that kotlinx.serialization can decode. If the reply doesn't match R, the
     * catch below turns that into response_not_deserializable.
     */
    suspend inline fun <reified R : LanviraIFrameSuccessResponse> invoke(): IFrameResponse<*> {
        val requestId = request.id
        val responseChannel = Channel<String>()
        // Registering before sending lets a reply that arrives right after the send find its
        // channel.
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        withContext(Dispatchers.Main) {
            sendRequestToWebView(serializedRequest, handler)
        }

        val response = responseChannel.receive()
        handler.printLog("Received webview result! $response")

        return try {
            when {
                // A substring match on error selects the error shape before any decoding is tried.
                response.contains("error") ->
                    handler.json.decodeFromString<LanviraIFrameErrorResponse>(response).run {
                        handler.printErrorLog("Error received in post message! $this")
                        IFrameResponse.Error(
                            errorCode = error.type,
                            errorDescription = error.message
                        )
                    }

                else ->
                    handler.json.decodeFromString<R>(response).run {
                        handler.printLog("Success received in post message! $this")
                        IFrameResponse.Success(this)
                    }
            }
        } catch (exception: Exception) {
            handler.printErrorLog("We don't support the response type structure in the received message! Message: $response.\nError: ${exception.message}")
            IFrameResponse.Error(
                errorCode = "response_not_deserializable",
                errorDescription = "The iFrame response couldn't be deserialized"
            )
        }
    }
}
