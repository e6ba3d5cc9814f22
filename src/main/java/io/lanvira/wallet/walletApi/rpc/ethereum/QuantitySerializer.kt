/*
 * Encodes a Quantity as its stored hex string. Decodes JSON integers or 0x-prefixed hex strings
 * into one, while other decoders pass the string through unchecked.
 */
package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object QuantitySerializer : KSerializer<Quantity> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Quantity", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Quantity) {
        encoder.encodeString(value.hexString)
    }

    override fun deserialize(decoder: Decoder): Quantity {
        return when (decoder) {
            is JsonDecoder -> {
                val jsonPrimitive = decoder.decodeJsonElement().jsonPrimitive
                // When the primitive's content parses as an Int, it is rebuilt through fromNumber,
                // so 26 becomes "0x1A" and is later serialized in that form.
                val int = jsonPrimitive.intOrNull

                if (int != null) {
                    Quantity.fromNumber(int)
                } else {
                    val str = jsonPrimitive.content

                    // Text without the 0x prefix, or with a character that is not a hex digit, is
                    // rejected, for example "1a" or "0xZZ".
                    if (isHexEncoded(str)) {
                        Quantity(str)
                    } else {
                        throw IllegalArgumentException("Unable to decode as a Quantity")
                    }
                }
            }
            else -> {
                Quantity(decoder.decodeString())
            }
        }
    }

    private fun isHexEncoded(value: String): Boolean {
        return if (value.startsWith("0x")) {
            // Checks every character after the prefix, so a bare "0x" passes because nothing
            // remains to check.
            value.substring(2).all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        } else {
            false
        }
    }
}
