package io.lanvira.wallet.walletApi.rpc.solana

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletApiSolanaSignMessageRpcParams(
    val message: String,
    val encoding: MessageEncoding,
) {
    @Serializable
    enum class MessageEncoding {
        @SerialName("base64") BASE64,
    }
}

/**
 * [transaction] is the serialized transaction, Base64-encoded.
 */
@Serializable
data class WalletApiSolanaSignTransactionRpcParams(
    val transaction: String,
)

@Serializable
data class WalletApiSolanaSignAndSendTransactionRpcParams(
    val transaction: String,
)
