package io.lanvira.network

/**
 * Platform name and version a host SDK reports in the lanvira-client header instead of this one's.
 */
class LanviraInternalSettings(
    val platform: String,
    version: String,
) {
    val sdkVersion: String = version
}
