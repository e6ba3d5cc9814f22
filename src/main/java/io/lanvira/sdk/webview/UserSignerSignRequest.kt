/*
 * Sends one user-signer sign request to the wallet iframe and suspends until it has a decoded
 * UserSignerSignResponse or an error result. The order is: wait for readiness unless the event is
 * Ready, encode to JSON, sync the MFA token except for SetMfaToken, ClearMfa and Ready events,
 * register a channel keyed by request id, post on the main dispatcher, and await the reply.
 * Nothing is thrown to the caller; each failure becomes an IFrameResponse.Error with a distinct
 * type.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.UserSignerSignRequestData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.encodeToString

suspend fun RealWebViewHandler.sendUserSignerSignRequest(
    request: LanviraIFrameRequest<UserSignerSignRequestData>,
    timeout: Long,
    token: String
): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {

    // First, wait for the ready request to be done
    if (request.event != LanviraEventType.Ready) {
        // Only non-Ready events wait here. On failure the caller gets ready_request_timed_out and
        // nothing is posted.
        val readyResult = awaitReady()
        if (readyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    // Encoding errors are caught and mapped to null, which gives all of them one exit,
    // request_not_serializable.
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
        syncMfaTokenToIframe(token = token)
    }

    return try {
        // Only the steps inside this block count against the timeout; the ready wait and MFA sync
        // above do not. Expiry surfaces as a cancellation exception and is reported as
        // request_timed_out.
        withTimeout(timeout) {
            // Register the requestId
            val channel = Channel<String>()
            requestToStringResponseChannelMap[request.id] = channel

            // Run the request
            withContext(Dispatchers.Main) {
                // Posting runs on the main dispatcher, where Android WebView calls must be made.
                postMessageToIframe(stringifiedIframeRequest)
            }

            // Wait for the response
            val resultString = channel.receive()
            printLog("Received webview result! $resultString")

            try {
                // A reply whose text contains "error" anywhere takes the error branch and keeps
                // the iframe's type and message. Any other reply must decode as
                // UserSignerSignResponse.
                val result = when {
                    // The response is an error
                    resultString.contains("error") -> {
                        val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(resultString)
                        printErrorLog("Error received in post message! $errorResponse")
                        IFrameResponse.Error(type = errorResponse.error.type, message = errorResponse.error.message)
                    }
                    else -> {
                        val responseDeserialized = json.decodeFromString<LanviraIFrameSuccessResponse.UserSignerSignResponse>(resultString)
                        printLog("Success received in post message! $responseDeserialized")
                        IFrameResponse.Success(data = responseDeserialized)
                    }
                }
                result
            } catch (e: Exception) {
                // Any decoding failure in either branch is reported as response_not_deserializable
                // instead of being propagated.
                printErrorLog("We don't support the response type structure in the received message! Message: $resultString.\nError: ${e.message}")
                IFrameResponse.Error(type = "response_not_deserializable", message = "The iFrame response couldn't be deserialized")
            }
        }
    } catch (e: CancellationException) {
        IFrameResponse.Error(type = "request_timed_out", message = "The lanvira IFrame request timed out.")
    }

}
