/*
 * Models a network call's outcome as a Success carrying a value or one of four Error kinds, each
 * holding a cause and a message meant for display. Companion invoke overloads let call sites build
 * values with different argument names and orders, and all of them route to the primary
 * constructors. map transforms a success value and turns a null result into a SerializationError,
 * leaving errors untouched. toResult turns any error into a failed Result.
 */
package io.lanvira.network

import kotlinx.serialization.SerializationException

/**
 * Outcome of an SDK network call. Errors carry the cause and a message fit to show.
 */
sealed interface ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T> {
        companion object {
            /**
             * Lets callers name the argument data instead of value; the resulting Success is the
             * same.
             */
            operator fun <T> invoke(data: T): Success<T> = Success(value = data)
        }
    }

    sealed class Error : ApiResult<Nothing> {
        abstract val exception: Throwable
        abstract val humanReadableMessage: String

        data class HttpError(
            val code: Int,
            val responseBody: LanviraHttpErrorResponse?,
            override val exception: Throwable,
            override val humanReadableMessage: String,
        ) : Error() {
            // The call sites name the arguments in several ways. The declared order differs only
            // to keep these overloads apart; they are called with named arguments.
            companion object {
                /**
                 * Example: HttpError(code = 500, errorBody = null, throwable = e,
                 * statusDescription = "Server error") stores the description as
                 * humanReadableMessage and e as exception.
                 */
                operator fun invoke(code: Int, errorBody: LanviraHttpErrorResponse?, throwable: Throwable, statusDescription: String) =
                    HttpError(code, errorBody, throwable, statusDescription)

                operator fun invoke(statusCode: Int, error: LanviraHttpErrorResponse?, message: String, cause: Throwable) =
                    HttpError(statusCode, error, cause, message)

                operator fun invoke(httpCode: Int, exception: Throwable, errorCodeBody: LanviraHttpErrorResponse?, message: String) =
                    HttpError(httpCode, errorCodeBody, exception, message)

                operator fun invoke(httpStatusCode: Int, throwable: Throwable, message: String, apiResponse: LanviraHttpErrorResponse?) =
                    HttpError(httpStatusCode, apiResponse, throwable, message)

                operator fun invoke(statusCode: Int, message: String, errorResponse: LanviraHttpErrorResponse?, error: Throwable) =
                    HttpError(statusCode, errorResponse, error, message)
            }
        }

        data class SerializationError(
            override val exception: Throwable,
            val message: String,
        ) : Error() {
            override val humanReadableMessage: String get() = message

            companion object {
                operator fun invoke(error: Throwable, message: String) = SerializationError(error, message)

                operator fun invoke(message: String, throwable: Throwable) = SerializationError(throwable, message)

                /**
                 * Takes the more specific SerializationException. The cast only widens it to
                 * Throwable for the primary constructor.
                 */
                operator fun invoke(serializationError: SerializationException, message: String) =
                    SerializationError(serializationError as Throwable, message)
            }
        }

        data class GenericError(
            override val exception: Throwable,
            val message: String,
        ) : Error() {
            override val humanReadableMessage: String get() = message

            companion object {
                operator fun invoke(error: Throwable, message: String) = GenericError(error, message)

                operator fun invoke(message: String, throwable: Throwable) = GenericError(throwable, message)
            }
        }

        /**
         * A singleton with a fixed message. toResult gives it a null code and a null body, like
         * every non-HTTP error.
         */
        data object NoNetworkError : Error() {
            override val exception: Throwable = NoNetworkException
            override val humanReadableMessage: String = "No network connection"
        }
    }
}

/**
 * Reified type arguments let the failure message name both types, for example "Failed to map
 * String to Int". An Error is returned as is, because its Nothing payload fits any R.
 */
inline fun <reified T, reified R> ApiResult<out T>.map(transform: (T) -> R): ApiResult<R> =
    when (this) {
        is ApiResult.Success -> {
            val result = transform(value)
            // A null from transform becomes a SerializationError whose cause carries the same
            // message, so a nullable R never reaches Success.
            result?.let { ApiResult.Success(it) }
                ?: run {
                    val message = "Failed to map ${T::class.simpleName} to ${R::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                }
        }
        is ApiResult.Error -> this
    }

// Maps errors into the Result type for APIs.
fun <T> ApiResult<out T>.toResult(): Result<T> =
    when (this) {
        is ApiResult.Success -> Result.success(value)
        is ApiResult.Error ->
            Result.failure(
                LanviraApiException(
                    code = (this as? ApiResult.Error.HttpError)?.code,
                    responseBody = (this as? ApiResult.Error.HttpError)?.responseBody,
                    humanReadableMessage = humanReadableMessage,
                    innerException = exception,
                ),
            )
    }
