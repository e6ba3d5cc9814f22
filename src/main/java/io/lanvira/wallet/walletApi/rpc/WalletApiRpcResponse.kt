package io.lanvira.wallet.walletApi.rpc

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Answer of POST wallets/{walletId}/rpc: the "method" it answers and its "data".
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("method")
sealed class WalletApiRpcResponse {
    @Serializable
    @SerialName("eth_sendTransaction")
    data class EthereumSendTransaction(val data: HashData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_signTransaction")
    data class EthereumSignTransaction(val data: SignedTransactionData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("personal_sign")
    data class EthereumPersonalSign(val data: SignatureData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("secp256k1_sign")
    data class EthereumSecp256k1Sign(val data: SignatureData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("eth_signTypedData_v4")
    data class EthereumSignTypedDataV4(val data: SignatureData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signMessage")
    data class SolanaSignMessage(val data: SignatureData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signTransaction")
    data class SolanaSignTransaction(val data: SignedTransactionData) : WalletApiRpcResponse()

    @Serializable
    @SerialName("signAndSendTransaction")
    data class SolanaSignAndSendTransaction(val data: HashData) : WalletApiRpcResponse()

    @Serializable
    data class SignatureData(val signature: String)

    @Serializable
    data class SignedTransactionData(
        @SerialName("signed_transaction") val signedTransaction: String,
    )

    /**
     * caip2 is the chain the transaction was sent on.
     */
    @Serializable
    data class HashData(
        val hash: String,
        val caip2: String,
    )
}
