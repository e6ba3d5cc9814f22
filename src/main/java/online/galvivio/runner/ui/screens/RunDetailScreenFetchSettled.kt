/*
 * Looks up the settled result by pid, turning any thrown exception into null.
 */
package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.ActionRuns

internal suspend fun fetchSettled(pid: Long): ActionRuns.Settled? = runCatching { ActionRuns.get(pid) }.getOrNull()
