package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.lanvira.auth.oAuth.OAuthProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.theme.Fonts
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.monoPx

/**
 * Native sign-in: a restored session passes straight through; otherwise email + code, or an
 * OAuth provider. [onAuthed] gets the signed-in snapshot.
 */
@Composable
fun SignInScreen(onAuthed: (LanviraSession.Snapshot) -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sendingCode = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { restoredSnapshot()?.let(onAuthed) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.screen).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenTopBar("SIGN IN")
        SignInField("EMAIL", email)
        if (codeSent) SignInField("CODE", code)
        val busy = sendingCode.value || verifying.value
        PrimaryButton(
            text = when { sendingCode.value -> "SENDING…"; verifying.value -> "VERIFYING…"; codeSent -> "VERIFY"; else -> "SEND CODE" },
            enabled = !busy && email.value.isNotBlank() && (!codeSent || code.value.isNotBlank()),
        ) {
            err.value = ""
            if (!codeSent) {
                codeSent = true; sendingCode.value = true
                scope.launch { sendEmailCodeTimeout(email.value, sendingCode, note, err) }
            } else {
                verifying.value = true
                scope.launch { loginEmailTimeout(onAuthed, email, code, err, verifying) }
            }
        }
        if (codeSent) GhostButton("RESEND") {
            if (!busy) {
                err.value = ""; sendingCode.value = true
                scope.launch { resendEmailCode(email, sendingCode, err, note) }
            }
        }
        note.value?.let { Text(it, color = RT.gain, style = monoPx(10)) }
        if (err.value.isNotEmpty()) Text(err.value, color = RT.blood, style = monoPx(10))
        Spacer(Modifier.height(6.dp))
        for (p in OAuthProvider.entries) GhostButton("CONTINUE WITH ${p.name}") {
            err.value = ""
            scope.launch {
                loginOAuthResult(p).onSuccess(onAuthed)
                    .onFailure { err.value = it.message?.take(120) ?: "LOGIN FAILED" }
            }
        }
    }
}

@Composable
private fun SignInField(label: String, value: MutableState<String>) {
    Column(
        Modifier.fillMaxWidth().clip(Radius.md).background(RT.pit)
            .border(1.dp, RT.rail, Radius.md)
            .padding(horizontal = 13.dp, vertical = 12.dp)
    ) {
        Text(label, color = RT.ashDim, style = monoPx(8, spacing = 0.2f))
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it.trim() },
            singleLine = true,
            cursorBrush = SolidColor(RT.butter),
            textStyle = TextStyle(RT.ink, 17.sp, FontWeight.Bold, fontFamily = Fonts.display),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

private suspend fun resendEmailCode(
    email: MutableState<String>,
    sendingCode: MutableState<Boolean>,
    err: MutableState<String>,
    note: MutableState<String?>,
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

/**
 * Passes LanviraSession's Result through unchanged for the caller to inspect.
 */
private suspend fun loginOAuthResult(provider: OAuthProvider): Result<LanviraSession.Snapshot> =
    LanviraSession.loginOAuth(provider)
