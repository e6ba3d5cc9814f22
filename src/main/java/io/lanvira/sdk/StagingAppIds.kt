package io.lanvira.sdk

/**
 * App IDs that talk to the Staging environment; every other app ID uses Production.
 */
internal val stagingAppIds: Set<String> = emptySet()
