/*
 * Posts an already serialized RPC request to the web view, waits for the one string reply routed
 * back under the request id, and decodes that reply. The reply arrives through a channel that
 * awaitResponse registers in the handler's requestToStringResponseChannelMap, so whatever sends on
 * that map's channels completes the wait. A decoding failure of either reply shape becomes a
 * response_not_deserializable Error.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.IFrameResponse.Error
import io.lanvira.wallet.webview.IFrameResponse.Success
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.WalletRpcResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

internal class RealWebViewHandler19Receive(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val serializedRequest: String,
) {
    suspend fun awaitResponse(): IFrameResponse<WalletRpcResponse<String>> {
        val codableStringResponseChannel = Channel<String>()
        // The channel is registered before the post, so a reply that comes back at once already
        // finds its channel under this id.
        handler.requestToStringResponseChannelMap[request.id] = codableStringResponseChannel
        // Only the post is switched to the main dispatcher. The wait and the decoding continue in
        // the caller's context.
        withContext(Dispatchers.Main) {
            postToWebView(
                event = serializedRequest,
                handler = handler,
            )
        }

        // Channel() has no buffer, so this suspends until a sender hands over the reply. There is
        // no limit here; the caller's withTimeout is what ends a wait that never completes.
        val result = codableStringResponseChannel.receive()
        handler.printLog("Received webview result! $result")

        return try {
            // Any response mentioning "error" is treated as an error payload.
            if (result.contains("error")) {
                val errorResponse = handler.json.decodeFromString<LanviraIFrameErrorResponse>(result)
                handler.printErrorLog("Error received in post message! $errorResponse")
                Error(
                    type = errorResponse.error.type,
                    message = errorResponse.error.message,
                )
            } else {
                val response = handler.json.decodeFromString<WalletRpcResponse<String>>(result)
                handler.printLog("Success received in post message! $response")
                Success(response)
            }
        } catch (e: Exception) {
            handler.printErrorLog(
                "We don't support the response type structure in the received message! Message: $result.\n" +
                    "Error: ${e.message}",
            )
            Error(
                "response_not_deserializable",
                "The iFrame response couldn't be deserialized",
            )
        }
    }
}
