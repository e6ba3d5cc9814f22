/*
 * Holds WebAuthn authentication options under snake_case JSON names; fields missing from the input
 * default to a 60000 timeout, "preferred" user verification and null allowed credentials.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ApiAuthenticationOptions(
    val challenge: String,
    @SerialName("rp_id") val rpId: String,
    val timeout: Long? = 60000,
    @SerialName("user_verification") val userVerification: String? = "preferred",
    @SerialName("allow_credentials") val allowCredentials: List<ApiCredentialDescriptor>? = null,
)
