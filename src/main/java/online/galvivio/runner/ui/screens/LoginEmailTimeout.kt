/*
 * Runs one login attempt with a 25-second cap on loginEmailIo. A successful Snapshot goes to
 * onAuthed, and a timeout or failure writes a message into err instead.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull
import online.galvivio.runner.net.LanviraSession

suspend fun loginEmailTimeout(onAuthed: (LanviraSession.Snapshot) -> Unit, email: MutableState<String>, code: MutableState<String>, err: MutableState<String>, verifying: MutableState<Boolean>) {
    try {
        val r = withTimeoutOrNull(25_000L) { loginEmailIo(email, code) }
        when {
            // withTimeoutOrNull returns null only when the 25 seconds run out.
            r == null -> err.value = "Verify timed out — retry"
            r.isSuccess -> onAuthed(r.getOrThrow())
            else -> err.value = r.exceptionOrNull()?.message?.take(120) ?: "LOGIN FAILED"
        }
    } finally {
        // Runs even when the call throws or the coroutine is cancelled, so verifying is reset.
        verifying.value = false
    }
}
