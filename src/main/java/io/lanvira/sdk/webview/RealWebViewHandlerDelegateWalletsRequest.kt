/*
 * Posts one delegateWallets request to the wallet iframe through the shared RealWebViewHandler and
 * waits for the reply that carries the same request id, returning an IFrameResponse for success,
 * iframe error, encoding failure, readiness failure or timeout. Callers invoke the instance as a
 * suspend function of the MFA token. The order is fixed: readiness, then serialization, then the
 * token sync, and then one timed block that registers a channel in the handler's map, sends on the
 * main thread, receives the raw string and decodes it with the handler's json.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Raw webview postMessage handler for delegateWallets request.
 */
internal class RealWebViewHandlerDelegateWalletsRequest(
    private val request: LanviraIFrameRequest,
    private val handler: RealWebViewHandler,
    private val timeout: Long
) : suspend (mfaToken: String) -> IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
    override suspend fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
        // Ensure the iframe is ready before sending the request.
        if (request.event != LanviraEventType.Ready) {
            // A Ready request skips this wait and is sent without checking readiness first.
            val ready = handler.awaitReady()
            if (ready.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                // The request is abandoned here, and every kind of readiness failure gets the same
                // timeout code.
                return IFrameResponse.Error(
                    "ready_request_timed_out",
                    "The lanvira ready request timed out."
                )
            }
        }

        // Serialize the delegateWallets request.
        val json = handler.json
        // The request must carry DelegateWalletsRequestData for this serializer; any encoding
        // exception is logged and becomes null.
        val encodedRequest =
            try {
                json.encodeToString(
                    LanviraIFrameRequest.serializer(DelegateWalletsRequestData.serializer()),
                    request
                )
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }
        // A null result means the catch above already logged the exception, and this adds a log
        // naming the event.
        if (encodedRequest == null) {
            handler.printErrorLog(
                "Couldn't serialize iframe request for ${request.event} request."
            )
            return IFrameResponse.Error(
                "request_not_serializable",
                "The lanvira IFrame request type is not serializable."
            )
        }

        // Sync the MFA token to the iframe, except for MFA and ready events.
        if (request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready
        ) {
            // The token sync happens outside the timed block below, so its time is not counted
            // against timeout.
            handler.syncMfaTokenToIframe(mfaToken)
        }

        // Set the request timeout and await response; any cancellation is reported as a timeout.
        val requestResult: IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> =
            try {
                // Everything inside, including decoding, shares one budget of timeout
                // milliseconds.
                withTimeout(this.timeout) {
                    val channel = Channel<String>()
                    // Registering before sending lets an immediate reply find its channel; an
                    // existing entry with the same id is overwritten.
                    handler.requestToStringResponseChannelMap[request.id] = channel

                    // Send the request on the main thread.
                    withContext(Dispatchers.Main) {
                        handler.sendDelegateWalletsRequest(encodedRequest)
                    }

                    // This channel has no buffer, so receive suspends until something sends to the
                    // channel registered under request.id, or until the timeout cancels it.
                    val stringResponse = channel.receive()
                    handler.printLog("Received webview result! ${stringResponse}")

                    val iFrameResponse: IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> =
                        try {
                            // The branch is chosen by a substring search on the raw text; a
                            // decoding failure in either branch falls to the catch below.
                            if (stringResponse.contains("error")) {
                                val errorResp =
                                    handler.json.decodeFromString(
                                        LanviraIFrameErrorResponse.serializer(),
                                        stringResponse
                                    )
                                handler.printErrorLog("Error received in post message! $errorResp")
                                // The type and message come straight from the iframe's error
                                // payload.
                                IFrameResponse.Error(errorResp.error.type, errorResp.error.message)
                            } else {
                                val successResponse =
                                    handler.json.decodeFromString(
                                        LanviraIFrameSuccessResponse.DelegateWalletsResponse.serializer(),
                                        stringResponse
                                    )
                                handler.printLog("Success received in post message! $successResponse")
                                IFrameResponse.Success(successResponse)
                            }
                        } catch (e: Exception) {
                            handler.printErrorLog(
                                "We don't support the response type structure in the received message! Message: $stringResponse" +
                                    ".\nError: ${e.message}"
                            )
                            IFrameResponse.Error(
                                "response_not_deserializable",
                                "The iFrame response couldn't be deserialized"
                            )
                        }

                    iFrameResponse
                }
            } catch (e: CancellationException) {
                // TimeoutCancellationException extends CancellationException, so an expired
                // timeout and a cancelled caller both return this same error.
                IFrameResponse.Error(
                    "request_timed_out",
                    "The lanvira IFrame request timed out."
                )
            }

        return requestResult
    }
}
