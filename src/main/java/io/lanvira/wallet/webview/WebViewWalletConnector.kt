package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalLinkedAccount

/**
 * Connects on-device wallets to the web view before they are used.
 */
internal interface WebViewWalletConnector {
    /**
     * Whether the signed-in user has a primary embedded wallet that must be connected first.
     */
    suspend fun requiresConnection(): Boolean

    suspend fun awaitImportedWalletConnect(wallet: InternalLinkedAccount.EmbeddedWalletAccount): Result<AuthenticatedAndConnectedState>

    suspend fun awaitPrimaryEmbeddedWalletConnected(): Result<AuthenticatedAndConnectedState>

    fun connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
}

/**
 * The access token the connection was made with, and the connected wallet's entropy id.
 */
data class AuthenticatedAndConnectedState(
    val accessToken: String,
    val entropyId: String,
)

internal sealed interface EmbeddedWalletState {
    data object Disconnected : EmbeddedWalletState

    data class Connected(val entropyId: String) : EmbeddedWalletState
}
