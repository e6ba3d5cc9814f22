package io.lanvira.auth.jwt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import me.tatarka.inject.annotations.Inject
import java.util.Base64

@Inject
internal class RealDecodeJwt : DecodeJwt {

    /**
     * A token that is not three dot-separated parts, or whose parts do not decode, gives empty
     * claims, so it counts as expired.
     */
    override fun invoke(token: String): Jwt {
        val parts = token.split(".")
        if (parts.size != 3) {
            return Jwt(emptyMap(), emptyMap(), "")
        }
        return Jwt(
            header = decodePart(parts[0]),
            claims = decodePart(parts[1]),
            signature = parts[2],
        )
    }

    /**
     * Only primitive values are kept; nested objects and arrays in a part are left out.
     */
    private fun decodePart(part: String): Map<String, JsonPrimitive> =
        runCatching {
            val bytes = Base64.getUrlDecoder().decode(part)
            val jsonObject: JsonObject = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
            jsonObject.filterValues { it is JsonPrimitive }.mapValues { it.value as JsonPrimitive }
        }.getOrDefault(emptyMap())
}
