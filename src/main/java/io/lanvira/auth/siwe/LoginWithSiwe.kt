/*
 * Declares a suspending contract for wallet sign-in. generateMessage turns SiweMessageParams into
 * a message string. login, link and transferAccount each take a message, its signature and the
 * params, and return a Result holding a LanviraUser. unlink needs only an address. The deprecated
 * members sit alongside, and each one's ReplaceWith points the IDE to its shorter-named
 * counterpart.
 */
package io.lanvira.auth.siwe

import io.lanvira.auth.LanviraUser

interface LoginWithSiwe {
    suspend fun generateMessage(params: SiweMessageParams): Result<String>

    suspend fun login(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    suspend fun link(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    suspend fun unlink(address: String): Result<LanviraUser>

    /**
     * Unlike login and link, this also takes a nonce as its first argument; metadata still
     * defaults to null.
     */
    suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    @Deprecated(
        message = "Use generateMessage() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("generateMessage(params)")
    )
    suspend fun generateSiweMessage(params: SiweMessageParams): Result<String>

    @Deprecated(
        message = "Use login() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("login(message, signature, params, metadata)")
    )
    /**
     * Here metadata has no default and cannot be null, so a call rewritten to login(message,
     * signature, params, metadata) keeps all four arguments unchanged.
     */
    suspend fun loginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata,
    ): Result<LanviraUser>

    @Deprecated(
        message = "Use link() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("link(message, signature, params, metadata)")
    )
    suspend fun linkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata,
    ): Result<LanviraUser>

    @Deprecated(
        message = "Use unlink() instead, which has identical functionality but simpler naming",
        replaceWith = ReplaceWith("unlink(address)")
    )
    suspend fun unlinkWallet(address: String): Result<LanviraUser>
}
