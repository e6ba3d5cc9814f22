/*
 * Holds a parsed token's header, claims and signature, and judges expiry from the "exp" claim,
 * read as epoch seconds, minus a one-minute margin.
 */
package io.lanvira.auth.jwt

import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal data class Jwt(
    val header: Map<String, JsonPrimitive>,
    val claims: Map<String, JsonPrimitive>,
    val signature: String
) {
    // The token counts as expired this many milliseconds before its "exp" claim.
    private val expirationThreshold = 60_000L
    val isExpired: Boolean get() {
        // A missing or non-integer "exp" counts as expired; for exp 1000, the cutoff is 1,000,000
        // − 60,000 = 940,000 ms.
        return claims["exp"]?.longOrNull
            ?.toDuration(DurationUnit.SECONDS)
            ?.inWholeMilliseconds?.minus(expirationThreshold)
            ?.let { it < Clock.System.now().toEpochMilliseconds() }
            ?: true
    }
}
