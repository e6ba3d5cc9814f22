/*
 * Typed Ktor resource for the path built from loginTypeApiPath followed by "/transfer".
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{loginTypeApiPath}/transfer")
internal class TransferAccountResource(val loginTypeApiPath: String)
