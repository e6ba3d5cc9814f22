package io.lanvira.wallet.walletApi.rpc

import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcParams
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Body of POST wallets/{walletId}/rpc. The JSON names the RPC in "method", next to its params.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("method")
sealed class WalletApiRpcRequest {
    @Serializable
    @SerialName("eth_sendTransaction")
    data class EthereumSendTransaction(
        val params: WalletApiEthereumSendTransactionRpcParams,
        val caip2: WalletApiCAIP2,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("eth_signTransaction")
    data class EthereumSignTransaction(
        val params: WalletApiEthereumSignTransactionRpcParams,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("personal_sign")
    data class EthereumPersonalSign(
        val params: WalletApiEthereumPersonalSignRpcParams,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("secp256k1_sign")
    data class EthereumSecp256k1Sign(
        val params: WalletApiEthereumSecp256k1SignRpcParams,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("eth_signTypedData_v4")
    data class EthereumSignTypedDataV4(
        val params: WalletApiEthereumSignTypedDataV4RpcParams,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("signMessage")
    data class SolanaSignMessage(
        val params: WalletApiSolanaSignMessageRpcParams,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("signTransaction")
    data class SolanaSignTransaction(
        val params: WalletApiSolanaSignTransactionRpcParams,
    ) : WalletApiRpcRequest()

    @Serializable
    @SerialName("signAndSendTransaction")
    data class SolanaSignAndSendTransaction(
        val params: WalletApiSolanaSignAndSendTransactionRpcParams,
        val caip2: String,
    ) : WalletApiRpcRequest()
}
