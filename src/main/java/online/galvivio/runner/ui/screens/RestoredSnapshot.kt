package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.LanviraSession

/**
 * Restores the saved Lanvira session, or returns null if restoring fails.
 */
internal suspend fun restoredSnapshot(): LanviraSession.Snapshot? = runCatching { LanviraSession.restore() }.getOrNull()
