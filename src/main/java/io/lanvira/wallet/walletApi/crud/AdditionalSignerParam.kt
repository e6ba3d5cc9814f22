/*
 * Holds an additional signer for JSON, keyed as signer_id and override_policy_ids.
 */
package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing override_policy_ids decodes to null.
 */
@Serializable
data class AdditionalSignerParam(
    @SerialName("signer_id")
    val signerId: String,
    @SerialName("override_policy_ids")
    val overridePolicyIds: List<String>? = null
)
