/*
 * Holds the authenticator selection options for passkeys as a serializable type that maps to
 * snake_case JSON keys.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing JSON key decodes to null instead of failing.
 */
@Serializable
internal data class ApiAuthenticatorSelection(
    @SerialName("authenticator_attachment")
    val authenticatorAttachment: String? = null,
    @SerialName("require_resident_key")
    val requireResidentKey: Boolean? = null,
    @SerialName("resident_key")
    val residentKey: String? = null,
    @SerialName("user_verification")
    val userVerification: String? = null,
)
