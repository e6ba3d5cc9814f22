/*
 * Holds a chain identifier as one namespace:reference string, which only fromString checks against
 * the pattern; equality and hashing use that string, and namespace and reference are split from it
 * on each access.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.Serializable

@Serializable(with = WalletApiCAIP2Serializer::class)
class WalletApiCAIP2(
    private val caip2String: String,
) {
    private constructor(
        namespace: String,
        reference: String,
    ) : this("$namespace:$reference")

    companion object {
        // Allows exactly one colon, so splitting validated input always yields two parts.
        private val CAIP2_REGEX = Regex("^[-a-z0-9]{3,8}:[-_a-zA-Z0-9]{1,32}$")

        fun fromString(string: String): WalletApiCAIP2? = if (string.matches(CAIP2_REGEX)) WalletApiCAIP2(string) else null

        // For chainId 1 this yields eip155:1.
        fun forEip155Chain(chainId: Int): WalletApiCAIP2 = WalletApiCAIP2("eip155", chainId.toString())
    }

    val namespace: String
        get() = caip2String.split(":")[0]
    val reference: String
        get() = caip2String.split(":")[1]

    override fun toString(): String = caip2String

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is WalletApiCAIP2) return false
        return caip2String == other.caip2String
    }

    override fun hashCode(): Int = caip2String.hashCode()
}
