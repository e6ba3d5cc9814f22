package io.lanvira.network

import io.ktor.client.plugins.ResponseException

/**
 * Non-2xx responses other than 4xx (those are ClientRequestException), thrown because the client
 * sets expectSuccess.
 */
typealias HttpExceptions = ResponseException
