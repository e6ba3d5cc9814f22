package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletApiEthereumSendTransactionRpcParams(
    val transaction: WalletApiUnsignedEthereumTransaction,
)

@Serializable
data class WalletApiEthereumSignTransactionRpcParams(
    val transaction: WalletApiUnsignedEthereumTransaction,
)

@Serializable
data class WalletApiEthereumPersonalSignRpcParams(
    val message: String,
    val encoding: MessageEncoding,
) {
    @Serializable
    enum class MessageEncoding {
        @SerialName("hex") HEX,
        @SerialName("utf-8") UTF8,
    }
}

/**
 * [hash] is 0x-prefixed hex.
 */
@Serializable
data class WalletApiEthereumSecp256k1SignRpcParams(
    val hash: String,
)

@Serializable
data class WalletApiEthereumSignTypedDataV4RpcParams(
    @SerialName("typed_data") val typedData: EthereumTypedDataV4,
)

/**
 * An unsigned transaction as the wallet API takes it: quantities as 0x-prefixed hex, chain id as
 * a number; unset fields are left out.
 */
@Serializable
data class WalletApiUnsignedEthereumTransaction(
    val from: String? = null,
    val to: String? = null,
    val nonce: String? = null,
    @SerialName("gas_limit") val gasLimit: String? = null,
    @SerialName("gas_price") val gasPrice: String? = null,
    val data: String? = null,
    val value: String? = null,
    @SerialName("chain_id") val chainId: Int? = null,
    val type: Int? = null,
    @SerialName("max_fee_per_gas") val maxFeePerGas: String? = null,
    @SerialName("max_priority_fee_per_gas") val maxPriorityFeePerGas: String? = null,
)
