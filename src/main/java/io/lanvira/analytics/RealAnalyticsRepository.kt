package io.lanvira.analytics

import io.ktor.resources.Resource
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.tatarka.inject.annotations.Inject

/**
 * Posts events to "analytics_events". The client analytics id goes in the lanvira-ca-id header
 * that KtorWrapper adds to every request.
 */
@Inject
class RealAnalyticsRepository(
    private val ktorWrapper: KtorWrapper,
) : AnalyticsRepository {
    override suspend fun logEvent(event: AnalyticsEvent): Result<Unit> =
        ktorWrapper.postResult<AnalyticsEventsResource, AnalyticsEventRequest, Unit>(
            resource = AnalyticsEventsResource(),
            body = AnalyticsEventRequest(eventName = event.name),
            authType = AuthType.None,
        ).toResult()

    @Serializable
    @Resource("analytics_events")
    private class AnalyticsEventsResource

    @Serializable
    private data class AnalyticsEventRequest(
        @SerialName("event_name") val eventName: String,
    )
}
