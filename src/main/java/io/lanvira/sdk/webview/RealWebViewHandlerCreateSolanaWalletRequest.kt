/*
 * Sends one createSolanaWallet request to the wallet iframe through the shared RealWebViewHandler
 * and suspends until the matching reply arrives, turning every outcome into an IFrameResponse
 * instead of throwing. The instance is itself a suspend function of the MFA token, so callers
 * invoke it directly. The steps run in a fixed order: wait for readiness, serialize the request,
 * push the MFA token, then, under one timeout, register a reply channel under request.id, post the
 * message on the main thread and decode the reply. The handler's json instance and its
 * request-to-channel map are the state it shares with other request handlers.
 */
package io.lanvira.sdk.webview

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
 * Raw webview postMessage handler for createSolanaWallet request.
 */
internal class RealWebViewHandlerCreateSolanaWalletRequest(
    private val request: LanviraIFrameRequest,
    private val handler: RealWebViewHandler,
    private val timeout: Long
) : suspend (mfaToken: String) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
    override suspend fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
        // Ensure the iframe is ready before sending the request.
        if (request.event != LanviraEventType.Ready) {
            // Only events other than Ready wait here, so a Ready request is itself sent without
            // awaiting readiness.
            val ready = handler.awaitReady()
            if (ready.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                // Any readiness failure, whatever its cause, is reported with the
                // ready_request_timed_out code, and nothing is sent to the iframe.
                return IFrameResponse.Error(
                    "ready_request_timed_out",
                    "The lanvira ready request timed out."
                )
            }
        }

        // Serialize the createSolanaWallet request.
        val json = handler.json
        // The serializer is parameterized with CreateSolanaWalletRequestData, so the request's
        // data must fit it; otherwise encoding throws, the exception is logged and the result is
        // null.
        val encodedRequest =
            try {
                json.encodeToString(
                    LanviraIFrameRequest.serializer(CreateSolanaWalletRequestData.serializer()),
                    request
                )
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }
        // Null can only come from the catch above, so a failed encoding logs twice, once with the
        // exception and once with the event, before returning request_not_serializable.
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
            // This runs before the timeout begins, so its duration does not count against timeout.
            handler.syncMfaTokenToIframe(mfaToken)
        }

        // Set the request timeout; any cancellation is reported as a timeout.
        val requestResult: IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> =
            try {
                // withTimeout reads timeout as milliseconds and bounds registration, sending,
                // waiting and decoding together, so a slow decode also ends as request_timed_out.
                withTimeout(this.timeout) {
                    // Create a channel to receive the response.
                    val channel = Channel<String>()
                    // The channel is registered before the message is sent, so a reply that
                    // arrives at once still finds it; the entry is keyed by request.id, and a
                    // second request with the same id replaces it.
                    handler.requestToStringResponseChannelMap[request.id] = channel

                    // Send the message (ensure on main thread for WebView API)
                    withContext(Dispatchers.Main) {
                        handler.sendCreateSolanaWalletRequest(encodedRequest)
                    }

                    // Suspend until the response is received
                    val stringResponse = channel.receive()

                    handler.printLog("Received webview result! ${stringResponse}")

                    // Decode as an error response if it mentions an error, otherwise as a success response
                    var iFrameResponse: IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>
                    try {
                        // The test looks at the raw text anywhere in the message, not at a parsed
                        // field; if the chosen decoder throws, the catch below returns
                        // response_not_deserializable.
                        if (stringResponse.contains("error")) {
                            val errorResp =
                                handler.json.decodeFromString(
                                    LanviraIFrameErrorResponse.serializer(),
                                    stringResponse
                                )
                            handler.printErrorLog("Error received in post message! $errorResp")
                            // The iframe's own error type and message are passed on unchanged.
                            iFrameResponse =
                                IFrameResponse.Error(errorResp.error.type, errorResp.error.message)
                        } else {
                            val successResponse =
                                handler.json.decodeFromString(
                                    LanviraIFrameSuccessResponse.CreateSolanaWalletResponse.serializer(),
                                    stringResponse
                                )
                            handler.printLog("Success received in post message! $successResponse")
                            iFrameResponse = IFrameResponse.Success(successResponse)
                        }
                    } catch (e: Exception) {
                        handler.printErrorLog(
                            "We don't support the response type structure in the received message! Message: $stringResponse" +
                                ".\nError: ${e.message}"
                        )
                        iFrameResponse =
                            IFrameResponse.Error(
                                "response_not_deserializable",
                                "The iFrame response couldn't be deserialized"
                            )
                    }

                    iFrameResponse
                }
            } catch (e: CancellationException) {
                // withTimeout throws TimeoutCancellationException, a subclass of
                // CancellationException, so expiry lands here; cancelling the calling coroutine is
                // caught here as well and returned as this same error.
                IFrameResponse.Error(
                    "request_timed_out",
                    "The lanvira IFrame request timed out."
                )
            }

        return requestResult
    }
}
