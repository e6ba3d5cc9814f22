package io.lanvira.wallet.walletApi

import kotlinx.serialization.KSerializer

/**
 * Encodes a value as canonical JSON bytes, the form that request signatures cover.
 */
interface JsonCanonicalizer {
    fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray>
}
