/*
 * Holds a typed-data request: domain and message stay raw JSON trees, types maps each struct name
 * to its field list, and primaryType is written as primary_type but read under either key.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames

@Serializable
data class EthereumTypedDataV4(
    val domain: JsonElement,
    val types: Map<String, List<DomainType>>,
    val message: JsonElement,
    @SerialName("primary_type") @JsonNames("primaryType") val primaryType: String,
) {
    @Serializable
    data class DomainType(
        val name: String,
        val type: String,
    )
}
