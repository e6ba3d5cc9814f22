/*
 * Sends a login code with a 20-second cap and then clears sendingCode. On success it sets a note,
 * and on a timeout or failure it sets err and clears the note.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull

suspend fun sendEmailCodeTimeout(to: String, sendingCode: MutableState<Boolean>, note: MutableState<String?>, err: MutableState<String>) {
    val r = withTimeoutOrNull(20_000L) { sendEmailCodeIo(to) }
    sendingCode.value = false
    if (r == null) {
        note.value = null
        err.value = "Send timed out (20s) — tap RESEND, or check spam"
    } else if (r.isSuccess) note.value = "CODE SENT · paste it below when it arrives" else {
        // Error text is capped at 120 characters, and a null message falls back to SEND FAILED.
        err.value = r.exceptionOrNull()?.message?.take(120) ?: "SEND FAILED"
        note.value = null
    }
}
