/*
 * Runs the email-code login on Dispatchers.IO so the network call stays off the calling
 * dispatcher.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.net.LanviraSession

suspend fun loginEmailIo(email: MutableState<String>, code: MutableState<String>): Result<LanviraSession.Snapshot> = withContext(Dispatchers.IO) {
 loginEmailCall(email, code)
}
