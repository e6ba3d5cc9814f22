package io.lanvira.network

/**
 * A failed SDK network call given back through [Result]. statusCode and responseBody are set only
 * for HTTP errors.
 */
class LanviraApiException(
    code: Int?,
    val responseBody: LanviraHttpErrorResponse?,
    humanReadableMessage: String,
    innerException: Throwable,
) : Exception(humanReadableMessage, innerException) {
    val statusCode: Int? = code
}
