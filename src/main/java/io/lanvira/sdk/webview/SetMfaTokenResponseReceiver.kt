/*
 * Posts one serialized set-MFA-token request and returns the decoded reply. The handler's map
 * links request.id to a fresh channel. The post runs on the main dispatcher, and the call then
 * suspends on the channel until the handler sends in the raw reply string. That string decides
 * between the error serializer and the SetMfaTokenResponse serializer.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

internal class SetMfaTokenResponseReceiver(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<MfaSetTokenRequestData>,
    private val serializedRequest: String,
) {
    suspend operator fun invoke(): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
        val stringChannel = Channel<String>()
        // A second registration under the same id replaces the earlier channel in the map.
        handler.requestToStringResponseChannelMap[request.id] = stringChannel

        withContext(Dispatchers.Main) {
            handler.postSerializedRequest(serializedRequest)
        }

        // A rendezvous channel hands over exactly one string here; the wait ends only on delivery
        // or cancellation by the caller's timeout.
        val result = stringChannel.receive()
        handler.printLog("Received webview result! $result")
        return try {
            // The choice is made by a plain substring check. For example, a success body that
            // holds the word error is parsed as an error response; if that parse fails, the catch
            // returns response_not_deserializable.
            if (result.contains("error")) {
                val errorResponse = handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), result)
                handler.printErrorLog("Error received in post message! $errorResponse")
                IFrameResponse.Error(
                    type = errorResponse.error.type, message = errorResponse.error.message)
            } else {
                val response = handler.json.decodeFromString(LanviraIFrameSuccessResponse.SetMfaTokenResponse.serializer(), result)
                handler.printLog("Success received in post message! $response")
                IFrameResponse.Success(response)
            }
        } catch (e: Exception) {
            handler.printErrorLog("We don't support the response type structure in the " +
                    "received message! Message: $result.\nError: ${e.message}")
            IFrameResponse.Error(
                type = "response_not_deserializable", message = "The iFrame response couldn't be deserialized"
            )
        }
    }
}
