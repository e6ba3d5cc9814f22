/*
 * Serializable error body holding a code, a message, and optional transfer details under the JSON
 * key "data".
 */
package io.lanvira.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanviraHttpErrorResponse(
    val code: String,
    val error: String,
    @SerialName("data")
    val transferErrorData: TransferErrorData? = null,
)
