/*
 * Sends one Solana sign-message request to the wallet iframe and suspends until a typed reply or a
 * failure result comes back. The steps run in a fixed order: await the ready state unless the
 * request is itself Ready, serialize the request, push the MFA token for most events, register a
 * reply channel under the request id, post the JSON on the main dispatcher, and wait. Every
 * failure path returns an IFrameResponse.Error with its own type string instead of throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.encodeToString

suspend fun RealWebViewHandler.sendSolanaSignMessageRequest(
    request: LanviraIFrameRequest<RpcRequestData>,
    timeout: Long,
    token: String
): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {

    // First, wait for the ready request to be done
    if (request.event != LanviraEventType.Ready) {
        // A failure returns before anything is encoded or posted, and this wait is not bounded by
        // the timeout argument used below.
        val readyResult = awaitReady()
        if (readyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    // Any encoding exception becomes null, so the check below handles every encoding failure the
    // same way.
    val stringifiedIframeRequest: String? = try {
        json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (stringifiedIframeRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // Before we call this request, set up the MFA state
    // Skip setting the token if the request is calling SET Mfa Token,
    // clearing MFA, or IFRAME_READY.
    if (request.event != LanviraEventType.SetMfaToken && request.event != LanviraEventType.ClearMfa && request.event != LanviraEventType.Ready) {
        // The token is pushed before posting so the iframe has it when the request arrives.
        // SetMfaToken, ClearMfa and Ready requests skip this step.
        syncMfaTokenToIframe(token = token)
    }

    return try {
        // The timeout, in milliseconds, bounds only registration, posting, waiting and decoding.
        // On expiry withTimeout throws a cancellation exception, which the outer catch reports as
        // request_timed_out.
        withTimeout(timeout) {
            // Register the requestId
            val channel = Channel<String>()
            // The channel is stored under the request id before posting so a reply for this id can
            // find it. The unbuffered receive below suspends until a string is sent to it.
            requestToStringResponseChannelMap[request.id] = channel

            // Run the request
            withContext(Dispatchers.Main) {
                postMessageToIframe(stringifiedIframeRequest)
            }

            // Wait for the response
            val resultString = channel.receive()
            printLog("Received webview result! $resultString")

            try {
                // The branch is chosen by substring search: a reply containing "error" anywhere is
                // decoded as LanviraIFrameErrorResponse, and anything else as the Solana
                // sign-message success type.
                val result = when {
                    // The response is an error
                    resultString.contains("error") -> {
                        val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(resultString)
                        printErrorLog("Error received in post message! $errorResponse")
                        IFrameResponse.Error(type = errorResponse.error.type, message = errorResponse.error.message)
                    }
                    else -> {
                        val responseDeserialized = json.decodeFromString<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>>(resultString)
                        printLog("Success received in post message! $responseDeserialized")
                        IFrameResponse.Success(data = responseDeserialized)
                    }
                }
                result
            } catch (e: Exception) {
                printErrorLog("We don't support the response type structure in the received message! Message: $resultString.\nError: ${e.message}")
                IFrameResponse.Error(type = "response_not_deserializable", message = "The iFrame response couldn't be deserialized")
            }
        }
    } catch (e: CancellationException) {
        IFrameResponse.Error(type = "request_timed_out", message = "The lanvira IFrame request timed out.")
    }

}
