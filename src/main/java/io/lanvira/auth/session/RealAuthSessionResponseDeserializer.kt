package io.lanvira.auth.session

import io.lanvira.logging.LanviraLogger
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthSessionResponseDeserializer(
    private val lanviraLogger: LanviraLogger,
) : AuthSessionResponseDeserializer {

    /**
     * Linked accounts and MFA methods are polymorphic on `type`; a type this client does not know
     * decodes to the Unknown variant, which the mapping later drops.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
        classDiscriminator = "type"
        serializersModule = SerializersModule {
            polymorphic(LinkedAccountResponse::class) {
                defaultDeserializer { LinkedAccountResponse.UnknownAccount.serializer() }
            }
            polymorphic(MfaMethodResponse::class) {
                defaultDeserializer { MfaMethodResponse.UnknownMfaMethod.serializer() }
            }
        }
    }

    override fun deserialize(json: String): RawAuthSessionResponse? =
        decodeOrNull(json) { this.json.decodeFromString(RawAuthSessionResponse.serializer(), it) }

    override fun deserializeRawUser(json: String): LanviraUserResponse? =
        decodeOrNull(json) { this.json.decodeFromString(LanviraUserResponse.serializer(), it) }

    override fun deserializeUser(json: String): RefreshUserResponse? =
        decodeOrNull(json) { this.json.decodeFromString(RefreshUserResponse.serializer(), it) }

    private inline fun <T> decodeOrNull(json: String, decode: (String) -> T): T? =
        try {
            decode(json)
        } catch (e: Exception) {
            lanviraLogger.error("Failed to decode auth response: ${e.message}")
            null
        }
}
