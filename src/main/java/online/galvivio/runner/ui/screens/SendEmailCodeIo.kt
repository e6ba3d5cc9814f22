/*
 * Runs sendEmailCodeCall on Dispatchers.IO, keeping the send off the caller's dispatcher.
 */
package online.galvivio.runner.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendEmailCodeIo(to: String): Result<Unit> = withContext(Dispatchers.IO) {
 sendEmailCodeCall(to)
}
