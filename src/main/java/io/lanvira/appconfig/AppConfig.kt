package io.lanvira.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The parts of the app's server-side configuration that the SDK reads.
 */
@Serializable
data class AppConfig(
    @SerialName("embedded_wallet_config") val embeddedWalletConfig: EmbeddedWalletConfig,
)

@Serializable
data class EmbeddedWalletConfig(
    @SerialName("mode") val mode: EmbeddedWalletMode,
)

/**
 * Where the app's new embedded wallets live: on the device behind the wallet page (legacy) or on
 * the server, signed over the wallet API.
 */
@Serializable
enum class EmbeddedWalletMode {
    @SerialName("legacy-embedded-wallets-only")
    LegacyEmbeddedWalletsOnly,

    @SerialName("user-controlled-server-wallets-only")
    UserControlledServerWalletsOnly,
}
