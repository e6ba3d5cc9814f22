package io.lanvira.auth.oAuth

import kotlinx.serialization.Serializable

/**
 * The provider URL to open in the browser.
 */
@Serializable
internal data class OAuthInitResponse(val url: String)
