/*
 * Holds an HTTP status code and response body, and the message shows at most 200 characters of the
 * body.
 */
package online.galvivio.runner.net

class ApiException(val code: Int, val body: String) : Exception("HTTP $code: ${body.take(200)}")
