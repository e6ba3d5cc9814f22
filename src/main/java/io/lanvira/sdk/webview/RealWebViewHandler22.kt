/*
 * Sends one iframe request with an optional string payload and returns an IFrameResponse holding
 * an IFrameReadyResponse. Invoking the object with an MFA string waits for readiness unless the
 * event is Ready, encodes the request, and syncs the MFA token for events other than SetMfaToken,
 * ClearMfa and Ready. It then delegates posting and waiting to RealWebViewHandler22Receive inside
 * withTimeout. Failures come back as Error values, one type string per step.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.IFrameResponse.Error
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.IFrameReadyResponse

import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal class RealWebViewHandler22(
    private val request: LanviraIFrameRequest<String?>,
    private val handler: RealWebViewHandler,
    private val timeout: Duration,
) : suspend (String) -> IFrameResponse<IFrameReadyResponse> {
    override suspend operator fun invoke(mfa: String): IFrameResponse<IFrameReadyResponse> {
        // For a Ready request this block is skipped entirely, so nothing waits on readiness. Other
        // events stop here with ready_request_timed_out if the ready wait failed.
        if (request.event != LanviraEventType.Ready) {
            val readyState = handler.awaitReady()
            if (readyState.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return Error(
                    "ready_request_timed_out",
                    "The lanvira ready request timed out.",
                )
            }
        }

        // An exception thrown while encoding is logged and replaced by null, so both kinds of
        // encoding failure end in the same error below.
        val serializedRequest = try {
            handler.json.encodeToString(request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }
        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return Error(
                "request_not_serializable",
                "The lanvira IFrame request type is not serializable.",
            )
        }

        // MFA-related and ready requests don't need the token synced first.
        if (request.event != LanviraEventType.SetMfaToken &&
            request.event != LanviraEventType.ClearMfa &&
            request.event != LanviraEventType.Ready
        ) {
            // The token sync happens outside the timeout, so its duration does not shorten the
            // time left for the reply.
            handler.syncMfaTokenToIframe(mfa)
        }

        try {
            // If the reply does not arrive within timeout, withTimeout throws a cancellation
            // exception, which the catch below reports as request_timed_out.
            return withTimeout(timeout) {
                val receiveClass = RealWebViewHandler22Receive(handler, request, serializedRequest)
                receiveClass.awaitResponse()
            }
        } catch (e: CancellationException) {
            return Error(
                "request_timed_out",
                "The lanvira IFrame request timed out.",
            )
        }
    }
}
