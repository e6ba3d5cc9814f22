package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Auth endpoints. The leading segment of the `{...}` paths is the login method's path, e.g.
 * passwordless, passwordless_sms, siwe, siws, oauth, passkeys or custom_jwt_account.
 */
@Serializable
@Resource("{apiPath}/authenticate")
internal class AuthenticateResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/init")
internal class SendOtpResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/link")
internal class LinkAccountResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/unlink")
internal class UnlinkAccountResource(val apiPath: String)

@Serializable
@Resource("{suffix}/update")
internal class UpdateAccountResource(val suffix: String)

@Serializable
@Resource("oauth/init")
internal data object OauthInitResource

@Serializable
@Resource("siwe/init")
internal data object SiweInitResource

@Serializable
@Resource("siws/init")
internal data object SiwsInitResource

@Serializable
@Resource("passkeys/register/init")
internal data object PasskeyRegisterInitResource

@Serializable
@Resource("passkeys/register")
internal data object PasskeyRegisterResource

@Serializable
@Resource("passkeys/authenticate/init")
internal data object PasskeyAuthenticateInitResource

@Serializable
@Resource("passkeys/link/init")
internal data object PasskeyLinkInitResource

@Serializable
@Resource("passkeys/link")
internal data object PasskeyLinkResource

/**
 * POST with the refresh token renews the session.
 */
@Serializable
@Resource("sessions")
internal data object RefreshSessionResource

@Serializable
@Resource("users/me")
internal data object RefreshUserResource
