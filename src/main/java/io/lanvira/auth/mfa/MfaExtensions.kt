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
