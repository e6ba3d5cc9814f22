package io.lanvira.auth.oAuth

/**
 * OAuth providers a user can sign in with.
 */
enum class OAuthProvider {
    Google,
    Twitter,
    Discord,
    Telegram,
}
