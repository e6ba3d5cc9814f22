/*
 * Decodes an unsigned Ethereum transaction in which every field is optional, then converts it into
 * a WalletApiUnsignedEthereumTransaction, turning each Quantity into its hex string, except
 * chainId.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so keys missing from the JSON decode as null instead of failing.
 */
@Serializable
internal data class UnsignedEthereumTransaction(
    val from: String? = null,
    val to: String? = null,
    @Serializable(with = QuantitySerializer::class)
    val nonce: Quantity? = null,
    @Serializable(with = QuantitySerializer::class)
    val gasLimit: Quantity? = null,
    @Serializable(with = QuantitySerializer::class)
    val gasPrice: Quantity? = null,
    val data: String? = null,
    @Serializable(with = QuantitySerializer::class)
    val value: Quantity? = null,
    @Serializable(with = QuantitySerializer::class)
    val chainId: Quantity? = null,
    val type: Int? = null,
    @Serializable(with = QuantitySerializer::class)
    val maxFeePerGas: Quantity? = null,
    @Serializable(with = QuantitySerializer::class)
    val maxPriorityFeePerGas: Quantity? = null,
)

/**
 * Arguments are passed by position, so their order must match the parameter order of
 * WalletApiUnsignedEthereumTransaction. Safe calls keep absent values null, and chainId is passed
 * as its number.
 */
internal fun UnsignedEthereumTransaction.toWalletApi(): WalletApiUnsignedEthereumTransaction =
    WalletApiUnsignedEthereumTransaction(
        from,
        to,
        nonce?.hexString,
        gasLimit?.hexString,
        gasPrice?.hexString,
        data,
        value?.hexString,
        chainId?.number,
        type,
        maxFeePerGas?.hexString,
        maxPriorityFeePerGas?.hexString,
    )
