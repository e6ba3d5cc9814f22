package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * WebAuthn passkey registration options
 *
 * @property challenge Challenge for the registration
 * @property rp Relying party information
 * @property user User account information
 * @property pubKeyCredParams List of acceptable public key credential parameters
 * @property timeout Operation timeout in milliseconds
 * @property authenticatorSelection Authenticator selection criteria
 * @property excludeCredentials Credentials to exclude from creation
 * @property attestation Attestation conveyance preference
 */
@Serializable
data class RegistrationOptions(
    val challenge: String,
    val rp: RelyingPartyInfo,
    val user: UserInfo,
    val pubKeyCredParams: List<PubKeyCredParam>,
    val timeout: Long? = 60000L,
    val authenticatorSelection: AuthenticatorSelection? = null,
    val excludeCredentials: List<CredentialDescriptor>? = null,
    val attestation: String? = null
)
