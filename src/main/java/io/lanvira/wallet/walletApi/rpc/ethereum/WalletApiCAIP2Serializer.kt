package io.lanvira.wallet.walletApi.rpc.ethereum

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A CAIP-2 id is sent as its string form, e.g. "eip155:1".
 */
object WalletApiCAIP2Serializer : KSerializer<WalletApiCAIP2> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("WalletApiCAIP2", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: WalletApiCAIP2) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): WalletApiCAIP2 {
        val string = decoder.decodeString()
        return WalletApiCAIP2.fromString(string) ?: throw SerializationException("Not a CAIP-2 id: $string")
    }
}
