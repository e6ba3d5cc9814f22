package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * WebAuthn relying party entry of the registration options.
 */
@Serializable
data class RelyingPartyInfo(
    val id: String? = null,
    val name: String,
)

/**
 * WebAuthn user entry; [id] is base64url encoded.
 */
@Serializable
data class UserInfo(
    val id: String,
    val name: String,
    val displayName: String,
)

/**
 * An accepted credential algorithm, e.g. type "public-key" with COSE alg -7.
 */
@Serializable
data class PubKeyCredParam(
    val type: String,
    val alg: Long,
)

@Serializable
data class AuthenticatorSelection(
    val authenticatorAttachment: String? = null,
    val requireResidentKey: Boolean? = null,
    val residentKey: String? = null,
    val userVerification: String? = null,
)

@Serializable
data class CredentialDescriptor(
    val id: String,
    val type: String,
    val transports: List<String>? = null,
)
