/*
 * Turns a value into canonical JSON bytes. The value is encoded to a JSON tree, every object's
 * keys are rebuilt in ascending order through nested objects and arrays, and numeric primitives
 * that read as NaN or infinity are rejected. Any exception ends up as a failed Result.
 */
package io.lanvira.wallet.walletApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import me.tatarka.inject.annotations.Inject

@Inject
class RealJsonCanonicalizer : JsonCanonicalizer {

    private val json = Json {
        prettyPrint = false
        isLenient = false
        encodeDefaults = false
        allowSpecialFloatingPointValues = false
    }

    override fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray> = runCatching {
        val element = json.encodeToJsonElement(serializer, value)
        val canonical = canonicalizeElement(element)
        json.encodeToString(JsonElement.serializer(), canonical).encodeToByteArray()
    }

    private fun canonicalizeElement(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> {
            val map = element.toMap()
            val sortedKeys = map.keys.sorted()
            // LinkedHashMap keeps insertion order, so keys "b", "A", "a" come out as "A", "a", "b"
            // under natural String ordering.
            val rebuilt = LinkedHashMap<String, JsonElement>(sortedKeys.size)
            for (key in sortedKeys) {
                rebuilt[key] = canonicalizeElement(map[key]!!)
            }
            JsonObject(rebuilt)
        }
        is JsonArray -> JsonArray(element.map { canonicalizeElement(it) })
        is JsonPrimitive -> {
            if (!element.isString && element !is JsonNull) {
                // Booleans such as true give null here and pass, so only values parsed as numbers
                // are checked.
                val doubleValue = element.doubleOrNull
                if (doubleValue != null && (doubleValue.isInfinite() || doubleValue.isNaN())) {
                    throw IllegalArgumentException("Non-finite numbers (NaN/Infinity) disallowed: $doubleValue in $element")
                }
            }
            element
        }
    }
}
