/*
 * Runs typed HTTP calls through a Ktor HttpClient and turns every outcome into an ApiResult
 * instead of throwing. The GET, PATCH, DELETE and one POST helper build the URL from a resource
 * object through the installed Resources plugin; the other POST takes a plain URL string, and
 * requestCatching wraps a response the caller already produced. Each helper follows the same
 * order: build the request, execute it, decode the body as R, then map exceptions by type.
 * ClientRequestException and HttpExceptions become HttpError, SerializationException becomes
 * SerializationError, and any other Exception becomes GenericError. safeBody wraps body decoding
 * in a Kotlin Result.
 */
package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import kotlinx.serialization.SerializationException

/**
 * Fallback statusDescription for HttpError when the error body cannot be decoded or its error
 * field is null, and the message of every last-resort GenericError.
 */
const val GENERIC_ERROR_MESSAGE = "Something went wrong"

/** The client's Resources plugin; throws when it is not installed. */
fun HttpClient.resources() = plugin(Resources)

/**
 * GET whose URL comes from the resource object; R is the decoded success type, and builder may add
 * headers or parameters.
 */
suspend inline fun <reified T : Any, reified R : Any> HttpClient.getResult(
    resource: T,
    builder: HttpRequestBuilder.() -> Unit = {}
): ApiResult<R> {
    return try {
        // If the plugin is not installed this throws, and the final catch turns that into
        // GenericError rather than HttpError.
        val resources = resources()
        // builder runs after href, so it can change the URL it produced, but method is set last,
        // so the caller cannot turn this into another verb.
        val result = HttpRequestBuilder().apply {
            href(resources.resourcesFormat, resource, url)
            builder()
            method = HttpMethod.Get
        }
        // When the client treats 4xx responses as failures, execute throws ClientRequestException
        // here, and decoding is never reached.
        val httpStatement = HttpStatement(result, this).execute()

        // runCatching catches decode failures, including SerializationException, so they become
        // GenericError. Only a SerializationException raised before this point can reach the
        // SerializationError branch.
        httpStatement.runCatching {
            ApiResult.Success(
                body<R>(),
            )
        }.getOrElse {
            ApiResult.Error.GenericError(
                it,
                "The was an issue decoding the network response.",
            )
        }
    } catch (e: ClientRequestException) {
        // Decoding is nullable and wrapped in runCatching, so an empty or unexpected error body
        // yields null and the HTTP status is still reported.
        val errorBody =
            Result
                .runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        // For example, a 404 whose body decodes with error "Not found" gives code 404 and that
        // text. If the body does not decode, the same 404 carries GENERIC_ERROR_MESSAGE.
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            errorBody = errorBody,
            throwable = e,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (exceptions: HttpExceptions) {
        val errorBody =
            Result
                .runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            errorBody = errorBody,
            throwable = exceptions,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (e: SerializationException) {
        // Reached only for a SerializationException thrown outside the decoding runCatching, since
        // decode failures are already handled above.
        ApiResult.Error.SerializationError(
            e,
            "Something went wrong while serializing the response",
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(e, GENERIC_ERROR_MESSAGE)
    }
}

/**
 * POST to a resource-derived URL with a typed body B, decoding the reply as R. The error mapping
 * matches getResult.
 */
suspend inline fun <reified T : Any, reified B : Any, reified R : Any> HttpClient.postResult(
    resource: T,
    body: B,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    return try {
        val resources = resources()
        val result = HttpRequestBuilder().apply {
            href(resources.resourcesFormat, resource, url)
            builder()
            // setBody comes after builder, so the body argument replaces any body the builder set.
            // The reified B lets the client pick a serializer for it.
            setBody(body)
            method = HttpMethod.Post
        }
        val httpStatement = HttpStatement(result, this).execute()

        httpStatement.runCatching {
            ApiResult.Success(
                body<R>(),
            )
        }.getOrElse {
            ApiResult.Error.GenericError(
                it,
                "The was an issue decoding the network response.",
            )
        }
    } catch (e: ClientRequestException) {
        val errorBody =
            Result
                .runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            errorBody = errorBody,
            throwable = e,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (exceptions: HttpExceptions) {
        val errorBody =
            Result
                .runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            errorBody = errorBody,
            throwable = exceptions,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            e,
            "Something went wrong while serializing the response",
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(e, GENERIC_ERROR_MESSAGE)
    }
}

/**
 * POST overload that takes a URL string, so it does not call resources() and does not need the
 * Resources plugin.
 */
suspend inline fun <reified B : Any, reified R : Any> HttpClient.postResult(
    url: String,
    body: B,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    return try {
        val result = HttpRequestBuilder().apply {
            // The parameter shadows the builder's url property. This call sets the request URL
            // from the string before builder can adjust it.
            url(url)
            builder()
            setBody(body)
            method = HttpMethod.Post
        }
        val httpStatement = HttpStatement(result, this).execute()

        httpStatement.runCatching {
            ApiResult.Success(
                body<R>(),
            )
        }.getOrElse {
            ApiResult.Error.GenericError(
                it,
                "The was an issue decoding the network response.",
            )
        }
    } catch (e: ClientRequestException) {
        val errorBody =
            Result
                .runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            errorBody = errorBody,
            throwable = e,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (exceptions: HttpExceptions) {
        val errorBody =
            Result
                .runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            errorBody = errorBody,
            throwable = exceptions,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            e,
            "Something went wrong while serializing the response",
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(e, GENERIC_ERROR_MESSAGE)
    }
}

/**
 * PATCH to a resource-derived URL. Apart from the method, it follows the same steps and ordering
 * as the resource-based postResult.
 */
suspend inline fun <reified T : Any, reified B : Any, reified R : Any> HttpClient.patchResult(
    resource: T,
    body: B,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    return try {
        val resources = resources()
        val result = HttpRequestBuilder().apply {
            href(resources.resourcesFormat, resource, url)
            builder()
            setBody(body)
            // Set after builder so the verb stays PATCH whatever the builder does.
            method = HttpMethod.Patch
        }
        val httpStatement = HttpStatement(result, this).execute()

        httpStatement.runCatching {
            ApiResult.Success(
                body<R>(),
            )
        }.getOrElse {
            ApiResult.Error.GenericError(
                it,
                "The was an issue decoding the network response.",
            )
        }
    } catch (e: ClientRequestException) {
        val errorBody =
            Result
                .runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            errorBody = errorBody,
            throwable = e,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (exceptions: HttpExceptions) {
        val errorBody =
            Result
                .runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            errorBody = errorBody,
            throwable = exceptions,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            e,
            "Something went wrong while serializing the response",
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(e, GENERIC_ERROR_MESSAGE)
    }
}

/**
 * DELETE to a resource-derived URL with no body. The reply is still decoded as R, so a reply that
 * R cannot read becomes GenericError.
 */
suspend inline fun <reified T : Any, reified R : Any> HttpClient.deleteResult(
    resource: T,
    builder: HttpRequestBuilder.() -> Unit = {},
): ApiResult<R> {
    return try {
        val resources = resources()
        val result = HttpRequestBuilder().apply {
            href(resources.resourcesFormat, resource, url)
            builder()
            method = HttpMethod.Delete
        }
        val httpStatement = HttpStatement(result, this).execute()

        httpStatement.runCatching {
            ApiResult.Success(
                body<R>(),
            )
        }.getOrElse {
            ApiResult.Error.GenericError(
                it,
                "The was an issue decoding the network response.",
            )
        }
    } catch (e: ClientRequestException) {
        val errorBody =
            Result
                .runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            errorBody = errorBody,
            throwable = e,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (exceptions: HttpExceptions) {
        val errorBody =
            Result
                .runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            errorBody = errorBody,
            throwable = exceptions,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            e,
            "Something went wrong while serializing the response",
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(e, GENERIC_ERROR_MESSAGE)
    }
}

/**
 * Applies the same result mapping to a response the caller produces. Because the function is
 * inline and block is not crossinline, block may call suspend request functions directly.
 */
suspend inline fun <reified R : Any> requestCatching(
    block: () -> HttpResponse,
): ApiResult<R> {
    return try {
        // Exceptions thrown while block sends the request go through the same catches as in the
        // helpers above.
        val response = block()

        response.runCatching {
            ApiResult.Success(
                body<R>(),
            )
        }.getOrElse {
            ApiResult.Error.GenericError(
                it,
                "The was an issue decoding the network response.",
            )
        }
    } catch (e: ClientRequestException) {
        val errorBody =
            Result
                .runCatching { e.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = e.response.status.value,
            errorBody = errorBody,
            throwable = e,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (exceptions: HttpExceptions) {
        val errorBody =
            Result
                .runCatching { exceptions.response.body<LanviraHttpErrorResponse?>() }
                .getOrNull()
        ApiResult.Error.HttpError(
            code = exceptions.response.status.value,
            errorBody = errorBody,
            throwable = exceptions,
            statusDescription = errorBody?.error ?: GENERIC_ERROR_MESSAGE,
        )
    } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
            e,
            "Something went wrong while serializing the response",
        )
    } catch (e: Exception) {
        ApiResult.Error.GenericError(e, GENERIC_ERROR_MESSAGE)
    }
}

/** More robust call for getting response bodies */
suspend inline fun <reified T : Any> HttpResponse.safeBody() =
    try {
        // body<T>() is where decoding happens, so a format or type mismatch throws here and is
        // caught below.
        Result.success(body<T>())
    } catch (e: Throwable) {
        Result.failure<T>(e)
    }
