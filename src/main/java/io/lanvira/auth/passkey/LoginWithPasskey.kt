package io.lanvira.auth.passkey

import io.lanvira.auth.LanviraUser

/**
 * Passkey sign-up, login, link and unlink. [relyingParty] is the domain the passkey belongs to.
 */
interface LoginWithPasskey {
    suspend fun signup(relyingParty: String, displayName: String): Result<LanviraUser>

    suspend fun login(relyingParty: String): Result<LanviraUser>

    suspend fun link(relyingParty: String, displayName: String): Result<LanviraUser>

    suspend fun unlink(credentialId: String, removeAsMfa: Boolean): Result<LanviraUser>
}
