package io.lanvira.auth.mfa.api.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to initialize passkey MFA flow.
 */
@Serializable
internal data class PasskeyMfaInitRequest(
    /**
     * The relying party ID for WebAuthn.
     */
    @SerialName("relying_party")
    val relyingParty: String?,
)
