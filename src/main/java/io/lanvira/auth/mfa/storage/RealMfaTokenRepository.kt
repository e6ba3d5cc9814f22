package io.lanvira.auth.mfa.storage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

/**
 * Keeps the token in memory only, so it ends with the SDK instance.
 */
@Inject
class RealMfaTokenRepository : MfaTokenRepository {
    private val mutex = Mutex()
    private var mfaToken: String? = null

    override suspend fun retrieveMfaToken(): String = mutex.withLock { mfaToken.orEmpty() }

    override suspend fun saveMfaToken(token: String) {
        mutex.withLock { mfaToken = token }
    }

    override suspend fun deleteMfaToken() {
        mutex.withLock { mfaToken = null }
    }
}
