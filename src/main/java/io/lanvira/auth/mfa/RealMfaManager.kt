package io.lanvira.auth.mfa

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import kotlin.Lazy
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.tatarka.inject.annotations.Inject

/**
 * Common MFA manager implementation for all platforms.
 */
@KmpAppScope
@Inject
internal class RealMfaManager(
    initialMfaConfig: MfaConfig?,
    private val lanviraLogger: LanviraLogger,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
    private val lazyMfaTokenRepository: Lazy<MfaTokenRepository>,
) : MfaManager {

    /**
     * Read once per withMfaHandling call, so replacing it through setConfig does not affect calls
     * that are already waiting.
     */
    private var mfaConfig: MfaConfig? = initialMfaConfig
    // Multi-listener pattern: Track all suspended operations waiting for MFA. Guarded by its own
    // lock, as operations register on worker threads while the app resumes them from its own.
    private val mfaContinuations = mutableListOf<CompletableDeferred<Result<Unit>>>()

    /**
     * Makes at most one retry: the second result is returned even if it again asks for MFA.
     * Without a config the MFA error result is returned unchanged.
     */
    override suspend fun <T> withMfaHandling(
        operation: suspend (String) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T
    ): T {
        val mfaToken = lazyMfaTokenRepository.value.retrieveMfaToken()
        val result = operation(mfaToken)

        if (!isPromptForMfaError(result)) {
            return result
        }

        // MFA is required - handle it if configured
        val currentMfaConfig = mfaConfig ?: return result // No config, return the error response

        val lanviraUser = lazyInternalAuthManager.value.lanviraUser
        lanviraLogger.info("MFA verification required for operation")
        lanviraLogger.debug("Triggering MFA listener for user: ${lanviraUser.id}")
        // Registered before the listener runs, so a resume from inside it, or right after it, is
        // not lost.
        val waiter = CompletableDeferred<Result<Unit>>()
        synchronized(mfaContinuations) { mfaContinuations.add(waiter) }
        // Main.immediate runs the app's listener on the main thread, so it can show UI, without
        // redispatching if already there.
        withContext(Dispatchers.Main.immediate) {
            currentMfaConfig.onMfaRequired.invoke(lanviraUser)
        }

        // Wait for MFA verification to complete (suspends the function)
        val waitResult = waitForMfaVerification(waiter, timeout = currentMfaConfig.timeout)

        // On failure the operation is not retried, and mapMfaError decides what the caller
        // receives.
        waitResult.exceptionOrNull()?.let { error ->
            lanviraLogger.info("MFA verification failed: ${error.message}")
            return mapMfaError(error)
        }

        // MFA verification succeeded - re-execute the operation
        lanviraLogger.info("MFA verification completed - retrying operation")
        // Read again because verification is expected to have stored a new token, and the first
        // one was just rejected.
        val newMfaToken = lazyMfaTokenRepository.value.retrieveMfaToken()
        return operation(newMfaToken)
    }

    private suspend fun waitForMfaVerification(waiter: CompletableDeferred<Result<Unit>>, timeout: Duration): Result<Unit> {
        return try {
            withTimeoutOrNull(timeout) { waiter.await() }
        } finally {
            // A waiter that timed out or was cancelled leaves the list of pending MFA operations.
            synchronized(mfaContinuations) { mfaContinuations.remove(waiter) }
        } ?: run {
            // A null from withTimeoutOrNull becomes an AuthenticationException failure, which
            // reaches the caller through mapMfaError.
            lanviraLogger.error("MFA verification timed out after $timeout")
            Result.failure(AuthenticationException("MFA verification timed out. Please try again."))
        }
    }

    /**
     * Resume all operations blocked on MFA verification.
     *
     * This method can be called from the app to signal the completion of MFA verification.
     * ALL pending operations will be resumed simultaneously.
     *
     * @param mfaError If MFA verification failed/cancelled, pass the Throwable.
     *                 If MFA succeeded, pass null.
     */
    override fun resumeBlockedActions(mfaError: Throwable?) {
        // Taken and cleared in one step, so a later prompt only resumes operations that started
        // waiting after this point.
        val waiters = synchronized(mfaContinuations) { mfaContinuations.toList().also { mfaContinuations.clear() } }
        if (waiters.isEmpty()) {
            lanviraLogger.warning("resumeBlockedActions called but no operations are suspended")
            return
        }

        val count = waiters.size
        // Every waiter gets the same outcome, whichever operation triggered the prompt.
        if (mfaError == null) {
            lanviraLogger.info("MFA verification completed - resuming $count blocked action(s)")
            // Resume all operations with success result
            waiters.forEach { waiter ->
                waiter.complete(Result.success(Unit))
            }
        } else {
            lanviraLogger.info("MFA verification failed or cancelled: ${mfaError.message} - failing $count blocked action(s)")
            // Resume all operations with the MFA error
            waiters.forEach { waiter ->
                waiter.complete(Result.failure(mfaError))
            }
        }
    }

    override fun setConfig(config: MfaConfig?) {
        lanviraLogger.info("MFA config ${if (config != null) "updated" else "cleared"}")
        this.mfaConfig = config
    }
}
