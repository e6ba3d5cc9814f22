package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import online.galvivio.runner.net.LanviraSession

private suspend fun resendEmailCode(
    email: MutableState<String>,
    sendingCode: MutableState<Boolean>,
    err: MutableState<String>,
    note: MutableState<String>,
) {
    // A null here means the 20-second limit expired; sendEmailCode failures arrive as a failed
    // Result instead.
    val result = withTimeoutOrNull(20_000) {
        withContext(Dispatchers.IO) {
            LanviraSession.sendEmailCode(email.value)
        }
    }
    // Reset on every outcome, timeout included.
    sendingCode.value = false
    if (result == null) err.value = "Resend timed out — try again"
    else if (result.isSuccess) note.value = "CODE RE-SENT"
    else err.value = result.exceptionOrNull()?.message?.take(120) ?: "RESEND FAILED"
}
