package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.GateClient
import online.galvivio.runner.net.Scarcity

/** Fetched scarcity, or null when the fetch fails. */
fun loadScarcity(): Scarcity? =
    runCatching { GateClient.scarcity() }.getOrNull()
