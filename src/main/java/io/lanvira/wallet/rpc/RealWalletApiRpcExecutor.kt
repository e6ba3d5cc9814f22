/*
 * Translates wallet RPC calls into typed WalletApiRpcRequest values and sends them through
 * WalletApiRepository.rpc with the wallet's id and the caller's access token. Ethereum calls
 * arrive as a method name with string params; Solana calls arrive as raw bytes. Each path checks
 * its inputs and returns Result.failure with an EmbeddedWalletException instead of throwing. A
 * failure from the repository is passed through unchanged. A successful response of the wrong
 * WalletApiRpcResponse variant also becomes a failure. The only shared state is the injected
 * repository and a JSON parser, and neither changes after construction, so calls need no
 * particular order.
 */
package io.lanvira.wallet.rpc

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import io.lanvira.wallet.walletApi.rpc.ethereum.EthereumTypedDataV4
import io.lanvira.wallet.walletApi.rpc.ethereum.UnsignedEthereumTransaction
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiCAIP2
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumPersonalSignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSecp256k1SignRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.WalletApiEthereumSignTypedDataV4RpcParams
import io.lanvira.wallet.walletApi.rpc.ethereum.toWalletApi
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignAndSendTransactionRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignMessageRpcParams
import io.lanvira.wallet.walletApi.rpc.solana.WalletApiSolanaSignTransactionRpcParams

import kotlin.io.encoding.Base64
import kotlin.text.removePrefix

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import me.tatarka.inject.annotations.Inject

@Inject
class RealWalletApiRpcExecutor(
    private val walletApi: WalletApiRepository,
) : WalletRpcExecutor {

    companion object {
        /**
         * Because this is a const val, it can be used in annotation arguments, where a plain val
         * is not allowed.
         */
        const val diQualifierName = "RealWalletApiRPCExecutor"
    }

    /**
     * With ignoreUnknownKeys, extra JSON fields that UnsignedEthereumTransaction or
     * EthereumTypedDataV4 do not declare are skipped instead of making decoding throw; missing
     * required fields or wrong value types still throw and are turned into failures by the
     * callers.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String
    ): Result<EthereumRpcResponse> {
        // The method name must match one of these strings exactly, case included; any other name,
        // such as "eth_accounts" or "ETH_SIGN", falls through to the final else and yields an
        // unsupported-method failure without contacting the wallet API.
        return when (request.method) {
            "eth_sendTransaction" -> {
                // Only the first param is read; an empty list fails here, and any extra params are
                // ignored.
                val transactionJson = request.params.firstOrNull()
                    ?: return Result.failure(EmbeddedWalletException("eth_sendTransaction requires the transaction JSON string as its first parameter"))

                // Malformed JSON makes decodeFromString throw; that exception is returned as a
                // Result.failure, as eth_signTypedData_v4 below also does for its own parse error.
                val transaction = try {
                    jsonParser.decodeFromString<UnsignedEthereumTransaction>(transactionJson)
                } catch (e: Exception) {
                    return Result.failure(EmbeddedWalletException("Failed to parse transaction JSON for eth_sendTransaction: ${e.message}"))
                }
                // The conversion to the wallet API transaction shape happens before the chain ID
                // is resolved, so the original transaction object is kept for reading its chainId.
                val unsignedTx = transaction.toWalletApi()
                // Prefer the chain ID from the transaction, then fall back to the wallet's chain
                val chainId = transaction.chainId?.number
                    ?: embeddedWalletDetails.chainId?.toIntOrNull()
                    ?: return Result.failure(EmbeddedWalletException("Chain ID is required for eth_sendTransaction"))

                // Chain ID example: if the transaction has no chainId and the wallet's chainId is
                // "1", toIntOrNull gives 1 and the CAIP-2 id is built for chain 1; if the wallet's
                // chainId is "0x1", toIntOrNull returns null and the request fails before any
                // network call.
                val rpcRequest = WalletApiRpcRequest.EthereumSendTransaction(
                    params = WalletApiEthereumSendTransactionRpcParams(transaction = unsignedTx),
                    caip2 = WalletApiCAIP2.forEip155Chain(chainId),
                )

                // The wallet ID is checked only after parsing and chain resolution, so a request
                // with both bad JSON and no wallet ID reports the parse error.
                val walletId = embeddedWalletDetails.id
                    ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_sendTransaction"))

                // The result data is the transaction hash from the send response; a repository
                // failure is re-wrapped as-is, keeping its original exception type.
                walletApi.rpc(rpcRequest, walletId, accessToken).fold(
                    onSuccess = { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSendTransaction -> Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.hash,
                                )
                            )
                            else -> Result.failure(EmbeddedWalletException("Unexpected response type for eth_sendTransaction"))
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            }

            "eth_sign" -> {
                // Params must be exactly [address, message]; the address at index 0 is neither
                // read nor compared with the wallet.
                if (request.params.size != 2) {
                    return Result.failure(EmbeddedWalletException("eth_sign requires 2 parameters: [address, message]"))
                }
                val message = request.params[1]
                // isHexEncoded requires a lowercase "0x" prefix, so "0XABCD" is rejected here,
                // while mixed-case hex digits after the prefix are accepted.
                if (!message.isHexEncoded()) {
                    return Result.failure(EmbeddedWalletException("eth_sign requires a hex-encoded message parameter, got: $message"))
                }
                // eth_sign signs a raw 32-byte hash; value must be exactly "0x" + 64 hex chars
                if (message.length != 66) {
                    return Result.failure(EmbeddedWalletException("eth_sign message parameter must be a 32-byte hex string (66 chars with 0x prefix), got length ${message.length}"))
                }

                // eth_sign is served by the same raw-hash secp256k1 request as secp256k1_sign
                // below, passing the 66-character string with its "0x" prefix kept.
                val walletId = embeddedWalletDetails.id
                    ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_sign"))
                walletApi.rpc(
                    WalletApiRpcRequest.EthereumSecp256k1Sign(
                        params = WalletApiEthereumSecp256k1SignRpcParams(
                            hash = message,
                        )
                    ),
                    walletID = walletId,
                    accessToken = accessToken
                ).fold(
                    onSuccess = { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSecp256k1Sign -> Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            )
                            else -> Result.failure(EmbeddedWalletException("Unexpected response type for eth_sign"))
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            }

            "eth_signTransaction" -> {
                // Unlike eth_sendTransaction, no chain ID or CAIP-2 id is attached here; only the
                // converted transaction is sent.
                val transactionJson = request.params.firstOrNull()
                    ?: return Result.failure(EmbeddedWalletException("eth_signTransaction requires the transaction JSON string as its first parameter"))

                // Both decoding and toWalletApi run inside the try, so any exception from the
                // conversion is also reported as a parse failure.
                val unsignedTx = try {
                    jsonParser.decodeFromString<UnsignedEthereumTransaction>(transactionJson).toWalletApi()
                } catch (e: Exception) {
                    return Result.failure(EmbeddedWalletException("Failed to parse transaction JSON for eth_signTransaction: ${e.message}"))
                }

                val rpcRequest = WalletApiRpcRequest.EthereumSignTransaction(
                    params = WalletApiEthereumSignTransactionRpcParams(transaction = unsignedTx),
                )

                val walletId = embeddedWalletDetails.id
                    ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_signTransaction"))

                // On success, the signed transaction returned by the wallet API is handed back as
                // the response data, unchanged.
                walletApi.rpc(rpcRequest, walletId, accessToken).fold(
                    onSuccess = { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSignTransaction -> Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signedTransaction,
                                )
                            )
                            else -> Result.failure(EmbeddedWalletException("Unexpected response type for eth_signTransaction"))
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            }

            "personal_sign" -> {
                // Unlike eth_sign, the message is taken from index 0; a second param, if present,
                // is ignored.
                val message = request.params.firstOrNull()
                    ?: return Result.failure(EmbeddedWalletException("personal_sign requires a message parameter"))

                val participantId = embeddedWalletDetails.id
                    ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
                // Encoding example: "0x48656c6c6f" is sent as "48656c6c6f" with HEX encoding,
                // "hello" is sent unchanged with UTF8, and "0xZZ" fails the hex check, so it is
                // sent as UTF8 text with its "0x" kept. A bare "0x" counts as hex and is sent as
                // an empty HEX message.
                walletApi.rpc(
                    WalletApiRpcRequest.EthereumPersonalSign(
                        params = WalletApiEthereumPersonalSignRpcParams(
                            message = if (message.isHexEncoded()) {
                                message.removePrefix("0x")
                            } else {
                                message
                            },
                            encoding = if (message.isHexEncoded()) {
                                WalletApiEthereumPersonalSignRpcParams.MessageEncoding.HEX
                            } else {
                                WalletApiEthereumPersonalSignRpcParams.MessageEncoding.UTF8
                            },
                        )
                    ),
                    walletID = participantId,
                    accessToken = accessToken
                ).fold(
                    onSuccess = { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumPersonalSign -> Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            )
                            else -> Result.failure(EmbeddedWalletException("Unexpected response type for personal_sign"))
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            }

            "secp256k1_sign" -> {
                // Only the first param is read, and the check below applies only the hex rule: no
                // length is enforced as for eth_sign, so any "0x"-prefixed hex string of any
                // length is forwarded.
                val hash = request.params.firstOrNull()
                    ?: return Result.failure(EmbeddedWalletException("secp256k1_sign requires a hash parameter"))
                if (!hash.isHexEncoded()) {
                    return Result.failure(EmbeddedWalletException("secp256k1_sign requires a hex-encoded hash parameter, got: $hash"))
                }

                val walletId = embeddedWalletDetails.id
                    ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
                walletApi.rpc(
                    WalletApiRpcRequest.EthereumSecp256k1Sign(
                        params = WalletApiEthereumSecp256k1SignRpcParams(hash = hash)
                    ),
                    walletID = walletId,
                    accessToken = accessToken
                ).fold(
                    onSuccess = { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSecp256k1Sign -> Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            )
                            else -> Result.failure(EmbeddedWalletException("Unexpected response type for secp256k1_sign"))
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            }

            "eth_signTypedData_v4" -> {
                // Params must be exactly [address, typedData]; the address is not read, and the
                // typed data JSON comes from index 1.
                if (request.params.size != 2) {
                    return Result.failure(EmbeddedWalletException("eth_signTypedData_v4 requires only address and typedData JSON string parameters"))
                }
                val typedDataJson = request.params[1]
                val typedData = try {
                    // The typed data is decoded into EthereumTypedDataV4 here and passed on as an
                    // object, not as the original string, so only declared fields reach the wallet
                    // API.
                    jsonParser.decodeFromString<EthereumTypedDataV4>(typedDataJson)
                } catch (e: Exception) {
                    return Result.failure(EmbeddedWalletException("Failed to parse typedData JSON for eth_signTypedData_v4: ${e.message}"))
                }

                // As in the other branches, the wallet ID is checked after the input has been
                // parsed.
                val walletId = embeddedWalletDetails.id
                    ?: return Result.failure(EmbeddedWalletException("Wallet ID is required for eth_signTypedData_v4"))

                walletApi.rpc(
                    WalletApiRpcRequest.EthereumSignTypedDataV4(
                        params = WalletApiEthereumSignTypedDataV4RpcParams(typedData = typedData)
                    ),
                    walletID = walletId,
                    accessToken = accessToken
                ).fold(
                    onSuccess = { response ->
                        when (response) {
                            is WalletApiRpcResponse.EthereumSignTypedDataV4 -> Result.success(
                                EthereumRpcResponse(
                                    method = request.method,
                                    data = response.data.signature,
                                )
                            )
                            else -> Result.failure(EmbeddedWalletException("Unexpected response type for eth_signTypedData_v4"))
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            }

            else -> Result.failure(EmbeddedWalletException("Unsupported Ethereum RPC method: ${request.method}"))
        }
    }

    /**
     * Signs arbitrary bytes through the wallet API by sending them Base64-encoded and returning
     * the signature exactly as the API returns it.
     */
    override suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignMessageResponse> {
        // The empty check comes before encoding and before the wallet ID check, so an empty
        // message is reported even when the ID is also missing.
        if (message.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signMessage requires a non-empty message"))
        }
        // kotlin.io.encoding.Base64 uses the standard alphabet with padding; for example, the
        // bytes 1, 2, 3 encode to "AQID".
        val base64Message = Base64.encode(message)
        // The encoding field tells the wallet API to read the message as Base64, matching the
        // encoding done just above.
        val rpcRequest = WalletApiRpcRequest.SolanaSignMessage(
            params = WalletApiSolanaSignMessageRpcParams(
                message = base64Message,
                encoding = WalletApiSolanaSignMessageRpcParams.MessageEncoding.BASE64,
            )
        )
        val walletId = embeddedWalletDetails.id
            ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
        // A SolanaSignMessage response yields its signature; any other variant becomes a failure,
        // and repository failures pass through unchanged.
        return walletApi.rpc(
            request = rpcRequest,
            walletID = walletId,
            accessToken = accessToken,
        ).fold(
            onSuccess = { response ->
                when (response) {
                    is WalletApiRpcResponse.SolanaSignMessage -> Result.success(
                        SolanaSignMessageResponse(signature = response.data.signature)
                    )
                    else -> Result.failure(EmbeddedWalletException("Unexpected response type for signMessage"))
                }
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Follows the same steps as signMessage, but sends the Base64 transaction with no encoding
     * field and returns the API's signed transaction string.
     */
    override suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse> {
        // An empty transaction is rejected before any encoding or network work.
        if (transaction.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signTransaction requires a non-empty transaction"))
        }
        val base64Transaction = Base64.encode(transaction)
        val rpcRequest = WalletApiRpcRequest.SolanaSignTransaction(
            params = WalletApiSolanaSignTransactionRpcParams(transaction = base64Transaction)
        )
        val walletId = embeddedWalletDetails.id
            ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
        // A SolanaSignTransaction response yields its signed transaction; any other variant
        // becomes a failure.
        return walletApi.rpc(
            request = rpcRequest,
            walletID = walletId,
            accessToken = accessToken,
        ).fold(
            onSuccess = { response ->
                when (response) {
                    is WalletApiRpcResponse.SolanaSignTransaction -> Result.success(
                        SolanaSignTransactionResponse(signedTransaction = response.data.signedTransaction)
                    )
                    else -> Result.failure(EmbeddedWalletException("Unexpected response type for signTransaction"))
                }
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Signs a transaction and has the wallet API submit it on the network that the CAIP-2 id
     * derived from the given cluster names.
     */
    override suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse> {
        if (transaction.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signAndSendTransaction requires a non-empty transaction"))
        }
        // with(SolanaCluster) makes SolanaCluster a receiver in scope, which is what lets caip2(),
        // an extension declared inside it, be called on cluster.
        val caip2 = with(SolanaCluster) { cluster.caip2() }
        val base64Transaction = Base64.encode(transaction)
        val rpcRequest = WalletApiRpcRequest.SolanaSignAndSendTransaction(
            params = WalletApiSolanaSignAndSendTransactionRpcParams(transaction = base64Transaction),
            caip2 = caip2,
        )
        val walletId = embeddedWalletDetails.id
            ?: return Result.failure(EmbeddedWalletException("Wallet ID is required"))
        // The response hash is returned as the signature, and chainId takes the CAIP-2 value from
        // the response rather than the one computed for the request.
        return walletApi.rpc(
            request = rpcRequest,
            walletID = walletId,
            accessToken = accessToken,
        ).fold(
            onSuccess = { response ->
                when (response) {
                    is WalletApiRpcResponse.SolanaSignAndSendTransaction -> Result.success(
                        SolanaSignAndSendTransactionResponse(
                            signature = response.data.hash,
                            chainId = response.data.caip2,
                        )
                    )
                    else -> Result.failure(EmbeddedWalletException("Unexpected response type for signAndSendTransaction"))
                }
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Returns true for a lowercase "0x" followed only by digits or a–f/A–F; for example, "0xAbC1"
     * passes, "0X12" and "abcd" fail, and "0x" alone passes because all() on an empty remainder is
     * true.
     */
    private fun String.isHexEncoded(): Boolean {
        return this.startsWith("0x") && this.drop(2).all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
    }
}
