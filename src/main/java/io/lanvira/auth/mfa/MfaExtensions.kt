package io.lanvira.auth.mfa

import io.lanvira.network.LanviraApiException

/**
 * A success never prompts. A failure prompts for a local MFA exception or an API error code in
 * lanviraPromptForMfaErrorCodes.
 */
internal fun <T : Any> Result<T>.isPromptForMfaError(): Boolean {
    val throwable = exceptionOrNull() ?: return false
    val isMfaRequiredOrInvalidException = throwable is MfaRequiredOrInvalidException
    val isLanviraMfaRequiredError = throwable.let { error ->
        if (error is LanviraApiException) {
            error.responseBody?.code in lanviraPromptForMfaErrorCodes
        } else {
            false
        }
    }

    return isMfaRequiredOrInvalidException || isLanviraMfaRequiredError
}

/**
 * API error codes that mean the request needs a (new) MFA verification.
 */
val lanviraPromptForMfaErrorCodes: Set<String> = setOf("missing_or_invalid_mfa", "mfa_required")

/**
 * Result-returning form of [MfaManager.withMfaHandling]: a failure that asks for MFA prompts the
 * app, and a failed verification becomes the failure.
 */
suspend fun <T : Any> MfaManager.withMfaHandling(operation: suspend (String) -> Result<T>): Result<T> =
    withMfaHandling(
        operation,
        { result -> result.isPromptForMfaError() },
        { error -> Result.failure(error) },
    )
