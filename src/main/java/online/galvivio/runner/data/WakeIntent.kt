/*
 * Holds at most one pending target in a state flow. set() cleans up the inputs and replaces any
 * earlier target, while consume() returns the current one and clears it, so each target is handed
 * out once.
 */
package online.galvivio.runner.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object WakeIntent {
    data class Target(
        val offerId: String,
        val mint: String,
        val symbol: String = "",
        val sniff: Int = 0,
        val secondsLeft: Int = 120,
        val chain: String = "solana",
        val firedAt: String? = null,
        val breachAt: String? = null,
        val atMs: Long = System.currentTimeMillis(),
    )

    private val _target = MutableStateFlow<Target?>(null)
    val target: StateFlow<Target?> = _target

    fun set(
        offerId: String?,
        mint: String?,
        symbol: String? = null,
        sniff: Int = 0,
        secondsLeft: Int = 120,
        chain: String? = null,
        firedAt: String? = null,
        breachAt: String? = null,
    ) {
        // A null or blank offer ID, such as "  ", trims to empty and returns early, leaving any
        // earlier target in place.
        val id = offerId?.trim().orEmpty(); if (id.isBlank()) return
        // A blank chain falls back to "solana", and blank timestamps become null, but a blank mint
        // or symbol stays an empty string.
        _target.value = Target(
            id, mint?.trim().orEmpty(), symbol?.trim().orEmpty(), sniff, secondsLeft,
            chain?.trim()?.takeIf { it.isNotBlank() } ?: "solana",
            firedAt?.trim()?.takeIf { it.isNotBlank() },
            breachAt?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Returns null when nothing is pending, and collectors of target see null after each consume.
     */
    fun consume(): Target? = _target.value.also { _target.value = null }
}
