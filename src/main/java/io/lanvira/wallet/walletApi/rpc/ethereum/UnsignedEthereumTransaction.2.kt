package io.lanvira.wallet.walletApi.rpc.ethereum

/**
 * Fields are passed by position, so their order must match the constructor; absent optional values
 * stay null.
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
