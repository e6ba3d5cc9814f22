package io.lanvira.auth.jwt

/**
 * Decodes a JWT without verifying its signature.
 */
internal interface DecodeJwt {
    operator fun invoke(token: String): Jwt
}
