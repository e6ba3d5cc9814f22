/*
 * Wraps a JSON-RPC quantity as its hex string and converts it to and from Int.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A utility class for the JSON-RPC Quantity type.
 */
@Serializable(with = QuantitySerializer::class)
class Quantity(val hexString: String) {
    companion object {
        fun fromNumber(number: Int): Quantity {
            // Produces uppercase hex with a 0x prefix, so 255 gives "0xFF".
            val hex = number.toString(16).uppercase(Locale.ROOT)
            return Quantity("0x$hex")
        }
    }

    /**
     * Parses with or without the 0x prefix: "0x1a" gives 26, and text that is not hex or does not
     * fit in an Int gives null.
     */
    val number
        get() =
            if (hexString.startsWith("0x")) {
                hexString.substring(2).toIntOrNull(16)
            } else {
                hexString.toIntOrNull(16)
            }
}
