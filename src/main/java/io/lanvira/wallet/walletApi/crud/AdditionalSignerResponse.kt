/*
 * Mirrors AdditionalSignerParam field for field, with the same signer_id and override_policy_ids
 * JSON keys.
 */
package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without override_policy_ids in the input, the list is null.
 */
@Serializable
data class AdditionalSignerResponse(
    @SerialName("signer_id")
    val signerId: String,
    @SerialName("override_policy_ids")
    val overridePolicyIds: List<String>? = null
)
