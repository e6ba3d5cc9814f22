package online.galvivio.runner.ui.screens

import io.lanvira.auth.oAuth.OAuthProvider
import online.galvivio.runner.net.LanviraSession

/**
 * Passes LanviraSession's Result through unchanged for the caller to inspect.
 */
private suspend fun loginOAuthResult(provider: OAuthProvider): Result<LanviraSession.Snapshot> =
    LanviraSession.loginOAuth(provider)
