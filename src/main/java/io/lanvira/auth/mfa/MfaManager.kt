package io.lanvira.auth.mfa

/**
 * Runs operations that may need MFA, prompting the app and retrying once after verification.
 */
interface MfaManager {
    suspend fun <T> withMfaHandling(
        operation: suspend (String) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T

    fun resumeBlockedActions(mfaError: Throwable?)

    fun setConfig(config: MfaConfig?)
}
