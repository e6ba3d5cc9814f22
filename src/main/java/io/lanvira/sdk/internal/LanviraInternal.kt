package io.lanvira.sdk.internal

import io.lanvira.network.LanviraInternalSettings

/**
 * Internal configuration object for Lanvira platform settings
 *
 * Allows host applications to inject platform metadata (platform name and version)
 * into the core Android SDK. The config is only accepted when it carries the
 * expected secret.
 *
 * **Example usage:**
 * ```kotlin
 * LanviraInternal.setConfig(mapOf(
 *     "secret" to "<secret>",
 *     "platform" to "<platform>",
 *     "version" to "<version>"
 * ))
 * ```
 */
object LanviraInternal {
    private const val KEY_SECRET = "secret"
    private const val KEY_PLATFORM = "platform"
    private const val KEY_VERSION = "version"
    private const val EXPECTED_SECRET = "YOUR_INTERNAL_SECRET"

    private var settings: LanviraInternalSettings? = null

    /**
     * Stays null until setConfig accepts a config.
     */
    internal fun getInternalSettings(): LanviraInternalSettings? = settings

    /**
     * A map without the expected secret is silently ignored. If platform or version is missing,
     * any earlier settings are kept. Otherwise they are replaced.
     */
    fun setConfig(config: Map<String, String>) {
        if (config[KEY_SECRET] != EXPECTED_SECRET) return

        val platform = config[KEY_PLATFORM]
        val version = config[KEY_VERSION]

        if (platform != null && version != null) {
            settings = LanviraInternalSettings(
                platform = platform,
                version = version
            )
        }
    }
}
