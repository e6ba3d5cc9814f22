/*
 * Deserializes a user payload of id, linked accounts and MFA methods, which default to an empty
 * list when absent.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanviraUserResponse(
    val id: String,
    @SerialName("linked_accounts") val linkedAccounts: List<LinkedAccountResponse>,
    @SerialName("mfa_methods") val mfaMethods: List<MfaMethodResponse> = emptyList(),
)
