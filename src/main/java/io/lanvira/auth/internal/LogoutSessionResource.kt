/*
 * Typed Ktor resource for the sessions/logout path, which logoutSession posts with an empty body.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("sessions/logout")
internal data object LogoutSessionResource
