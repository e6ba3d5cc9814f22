package io.lanvira.wallet.nativesigner

import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealUserSignerRepository(
    private val walletAuthenticateApi: WalletAuthenticateApi,
    private val hpkeDecryptor: HpkeDecryptor,
    private val userSignerKeyStore: UserSignerKeyStore,
    private val lanviraLogger: LanviraLogger,
) : UserSignerRepository, UserSignerKeyManager {

    private companion object {
        /**
         * 30-second buffer for expiration checks.
         * If a key expires within this window, it is treated as already expired.
         */
        private const val EXPIRY_BUFFER_MS = 30_000L
    }

    override suspend fun getUserSigner(authToken: String, mfaToken: String?): Result<UserSignerKey> {
        // Check for valid cached signer
        userSignerKeyStore.load()?.let { cached ->
            if (isKeyValid(cached)) {
                lanviraLogger.internal("UserSignerRepository: Using cached signer from store")
                return Result.success(cached)
            }
            // A stale key is cleared before refetching, so if the fetch fails the store holds no
            // key at all, not an expired one.
            userSignerKeyStore.clear()
        }

        // Fetch and save new signer
        return fetchAndSave(authToken, mfaToken)
    }

    override suspend fun clearUserSigner() {
        lanviraLogger.internal("UserSignerRepository: Clearing signer")
        userSignerKeyStore.clear()
    }

    /**
     * Both interfaces clear the same store, so either call drops the cached signer.
     */
    override suspend fun clearStoredKey() {
        clearUserSigner()
    }

    /**
     * Checks if a key is still valid for use.
     *
     * A key is valid if:
     * - It hasn't expired
     * - There's a 30-second buffer before expiry
     *
     * @param key The key to validate
     * @return true if the key can be used, false if it should be discarded
     */
    private fun isKeyValid(key: UserSignerKey): Boolean {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val remainingMs = key.expiresAtMs - nowMs

        // The boundary counts as expired: a key with expiresAtMs = now + 30_000 is dropped, one
        // with now + 30_001 is kept. A negative remainder means the key has already expired.
        return if (remainingMs <= EXPIRY_BUFFER_MS) {
            lanviraLogger.internal("UserSignerRepository: Signer expired or within buffer (remaining: ${remainingMs / 1000}s)")
            false
        } else {
            true
        }
    }

    private suspend fun fetchAndSave(authToken: String, mfaToken: String?): Result<UserSignerKey> {
        lanviraLogger.internal("UserSignerRepository: Fetching signer from /wallets/authenticate")

        // A new HPKE session is created for each fetch. The server encrypts the authorization key
        // to this session's public key, so only this session can decrypt the response.
        val session = hpkeDecryptor.createSession()
        val response = walletAuthenticateApi.authenticate(authToken, session.publicKeyBase64, mfaToken)
            .toResult()
            .getOrElse { error ->
                lanviraLogger.error("UserSignerRepository: /wallets/authenticate failed - ${error.message}")
                return Result.failure(error)
            }

        val privateKey = try {
            session.decrypt(
                encryptedB64 = response.encryptedAuthorizationKey.ciphertext,
                encapsulatedKeyB64 = response.encryptedAuthorizationKey.encapsulatedKey,
            )
        } catch (e: Exception) {
            lanviraLogger.error("UserSignerRepository: HPKE decryption failed - ${e.message}")
            return Result.failure(e)
        }

        // expiresAt is treated as epoch milliseconds, matching the clock comparison in isKeyValid.
        val userSignerKey = UserSignerKey(
            privateKeyBase64 = privateKey,
            expiresAtMs = response.expiresAt,
        )

        // Save to store
        userSignerKeyStore.save(userSignerKey)

        // A freshly fetched key is returned without the buffer check. If it has 30s or less left,
        // the next getUserSigner call fetches again.
        val remainingS = (response.expiresAt - Clock.System.now().toEpochMilliseconds()) / 1000
        lanviraLogger.internal("UserSignerRepository: Signer fetched and saved (expires in ${remainingS}s)")

        return Result.success(userSignerKey)
    }
}
