/*
 * Forwards the current email and code field values to LanviraSession.loginEmail and returns its
 * Result.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.LanviraSession

suspend fun loginEmailCall(email: MutableState<String>, code: MutableState<String>): Result<LanviraSession.Snapshot> = LanviraSession.loginEmail(email.value, code.value)
