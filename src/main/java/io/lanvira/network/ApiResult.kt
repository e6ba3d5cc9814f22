package io.lanvira.network

/**
 * The types are reified so their class names can appear in the failure message.
 */
inline fun <reified T, reified R> ApiResult<out T>.map(transform: (T) -> R): ApiResult<R> =
    when (this) {
        is ApiResult.Success -> {
            val result = transform(value)
            // A null transform result becomes a SerializationError, e.g. "Failed to map User to
            // String".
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
