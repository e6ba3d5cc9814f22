package io.lanvira.auth.passkey

/**
 * The platform passkey provider. Both calls take WebAuthn options JSON and return the
 * credential JSON.
 */
interface PasskeyHandler {
    suspend fun createCredential(registrationOptions: String): Result<String>

    suspend fun getCredential(authenticationOptions: String): Result<String>
}
