package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse

/**
 * Maps a decoded session response to the session update the auth manager applies.
 */
internal interface MapRawAuthSessionResponseToAuthSessionResponse {
    operator fun invoke(rawAuthSessionResponse: RawAuthSessionResponse, loginMethod: LoginMethod): AuthSessionResponse
}
