package io.lanvira.analytics

import java.util.UUID

// A random (version 4) UUID in its 36-character text form.
internal fun generateUuid(): String = UUID.randomUUID().toString()
