package io.lanvira.auth.oAuth

import kotlinx.coroutines.channels.Channel

/**
 * Hands the result of the browser step (the redirect URI, or a failure such as a cancel) from the
 * redirect activity to the waiting OAuth flow.
 */
object OAuthDataManager {
    /**
     * Conflated, so a result that arrives before anyone waits is kept until the next wait, and a
     * newer result replaces an unread older one.
     */
    private val customTabResults = Channel<Result<String>>(Channel.CONFLATED)

    fun handleCustomTabResult(result: Result<String>) {
        customTabResults.trySend(result)
    }

    suspend fun awaitCustomTabResult(): Result<String> = customTabResults.receive()
}
