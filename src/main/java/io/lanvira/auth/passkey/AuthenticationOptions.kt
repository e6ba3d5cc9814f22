package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Options to use in the authentication call to the native passkeys provider.
 */
@Serializable
internal data class AuthenticationOptions(
    val challenge: String,
    val rpId: String,
    val timeout: Long? = 60000,
    val userVerification: String? = "preferred",
    val allowCredentials: List<CredentialDescriptor>? = null,
)
