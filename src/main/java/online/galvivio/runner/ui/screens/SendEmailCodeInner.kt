package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.LanviraSession

/**
 * Passes LanviraSession's Result through unchanged to the IO and timeout wrappers.
 */
suspend fun sendEmailCodeCall(to: String): Result<Unit> = LanviraSession.sendEmailCode(to)
