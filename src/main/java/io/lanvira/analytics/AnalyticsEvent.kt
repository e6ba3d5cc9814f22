package io.lanvira.analytics

/**
 * An event the SDK reports; [name] is the event name sent to the server.
 */
sealed class AnalyticsEvent(val name: String) {
    data object SdkInitialize : AnalyticsEvent("sdk_initialize")
}
