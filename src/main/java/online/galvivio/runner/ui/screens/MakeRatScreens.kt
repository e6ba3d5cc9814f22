/*
 * Lets the user pick a rat handle, check it against the server, and claim it. Each edit to the
 * text field, or each tap on a suggestion, updates the handle and runs check(). check() validates
 * the handle against HandleRe and, after a short pause, asks the server whether it is free. The
 * shared state (handle, error, available, busy and the pending job) decides which message shows
 * and whether the claim button is enabled. Claiming first writes the handle to SharedPreferences,
 * then calls LanviraSession.claimHandle off the main thread, and calls onClaimed whether the claim
 * succeeds or fails.
 */
package online.galvivio.runner.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Tier
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.theme.Fonts
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx
import java.net.URLEncoder

// Step 1 of 2: pick a handle and claim a Tier 1 rat.

private val SUGGESTIONS = listOf("cheesewizard", "tunnelrat", "gnawer99")
/**
 * Accepts 3 to 16 characters from lowercase ASCII letters, digits and underscore. Both the server
 * check and the claim button depend on a match.
 */
private val HandleRe = Regex("^[a-z0-9_]{3,16}\$")

@Composable
fun MakeYourRatScreen(onClaimed: (handle: String) -> Unit) {
    val c = RT
    val ctx = LocalContext.current
    // Coroutines launched here are tied to this composition, so a pending check or claim is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }

    var handle by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Three states: null means not yet known, true means free, false means taken.
    var available by remember { mutableStateOf<Boolean?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds the latest availability job so that a newer keystroke can cancel an older request
    // before its answer lands.
    var debounce by remember { mutableStateOf<Job?>(null) }

    // Cancelling the previous job and clearing the old result first means only the most recent
    // handle can set available or error. For example, typing "ab" clears the state and sends no
    // request, while "abc" starts one.
    fun check(h: String) {
        debounce?.cancel()
        available = null; error = null
        if (!HandleRe.matches(h)) {
            // An empty handle or one of 1–2 characters shows no error. Any other non-matching
            // handle shows the format hint.
            error = if (h.length in 1..2) null else if (h.isNotEmpty()) "3–16 · a–z 0–9 _" else null
            return
        }
        debounce = scope.launch {
            delay(280) // short pause before asking the server
            // runCatching turns any network or parsing exception into null, which leads to the
            // fallback below.
            val r = withContext(Dispatchers.IO) {
                runCatching { ButterApi.getJson("/api/v1/rat/check?handle=" + URLEncoder.encode(h, "UTF-8")) }.getOrNull()
            }
            if (r == null) { available = true; return@launch } // check failed: allow claiming anyway
            // A reply without an "available" field counts as taken.
            available = r.optBoolean("available", false)
            // available was assigned on the line above, so it is non-null here.
            if (!available!!) error = "TAKEN. TRY ANOTHER."
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition. runCatching absorbs a
    // failure if the focus requester is not yet attached.
    LaunchedEffect(Unit) {
        delay(200) // brief delay before focusing the field
        runCatching { focus.requestFocus() }
    }

    Column(
        Modifier.fillMaxSize().background(c.void)
            .padding(horizontal = 17.dp).padding(top = 12.dp, bottom = 28.dp)
    ) {
        Text("STEP 1 OF 2", color = c.ashDim, style = monoPx(9, spacing = 0.2f))
        Spacer(Modifier.height(8.dp))
        Text("NAME YOUR RAT", color = c.ink,
            style = displayPx(22, FontWeight.Bold).copy(
                letterSpacing = (-0.01f).em, lineHeight = 24.2.sp))

        Spacer(Modifier.height(14.dp))

        // Glow behind the rat's wheel mark.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Both boxes are centred in the same parent, so the 120 dp gradient sits behind the 88
            // dp mark and extends past its edges.
            Box(
                Modifier.size(120.dp).background(
                    Brush.radialGradient(listOf(Color(0xFF93A9C4).copy(alpha = 0.26f), Color.Transparent))
                )
            )
            WheelMark(88, Tier.SEWER_RAT)
        }
        Spacer(Modifier.height(4.dp))

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "TIER 1 · SEWER RAT",
                color = Color(0xFF93A9C4),
                style = monoPx(9, FontWeight.Medium, 0.1f),
                modifier = Modifier.border(1.dp, Color(0xFF93A9C4).copy(alpha = 0.5f), Radius.xs)
                    .padding(horizontal = 7.dp, vertical = 3.dp)
            )
            Spacer(Modifier.height(2.dp))
            Text("RAT #—", color = c.ashDim, style = monoPx(9, spacing = 0.14f))
        }

        Spacer(Modifier.height(16.dp))

        Column(
            Modifier.fillMaxWidth().clip(Radius.md).background(c.pit)
                .border(1.dp, c.butter, Radius.md)
                .padding(horizontal = 13.dp, vertical = 12.dp)
                .clickable { focus.requestFocus() }
        ) {
            Text("HANDLE", color = c.ashDim, style = monoPx(8, spacing = 0.2f))
            Spacer(Modifier.height(4.dp))
            // Input is normalised before it is stored. For example, "Tunnel-Rat!" becomes
            // "tunnelrat". The placeholder is drawn only while the handle is empty, and inner()
            // comes after it so the typed text and cursor appear on top.
            BasicTextField(
                value = handle,
                onValueChange = { raw ->
                    // lowercase, [a-z0-9_], at most 16 characters
                    handle = raw.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(16)
                    check(handle)
                },
                singleLine = true,
                cursorBrush = SolidColor(c.butter),
                textStyle = TextStyle(c.ink, 17.sp, FontWeight.Bold, fontFamily = Fonts.display),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                decorationBox = { inner ->
                    if (handle.isEmpty())
                        Text("yourhandle", color = c.ashDim,
                            style = displayPx(17, FontWeight.Bold))
                    inner()
                },
            )
        }

        // The error row takes up space only while a message is set.
        error?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = c.blood, style = monoPx(10, spacing = 0.08f))
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Chips assign the handle directly, skipping the input filter, and start the same
            // check. The minimum height of Space.hit keeps each chip large enough to tap.
            SUGGESTIONS.forEach { s ->
                Text(
                    s, color = c.ashDim,
                    style = monoPx(9, spacing = 0.06f),
                    modifier = Modifier
                        .heightIn(min = Space.hit)
                        .clip(Radius.xs)
                        .border(1.dp, c.rail, Radius.xs)
                        .clickable { handle = s; check(s) }
                        .wrapContentHeight(Alignment.CenterVertically)
                        .padding(horizontal = 8.dp),
                )
            }
        }

        // The weighted spacer takes the leftover height and pushes the button to the bottom.
        Spacer(Modifier.weight(1f))

        // An unknown availability (null), such as while the 280 ms pause is still running, still
        // enables the button. Only a known taken handle (false) disables it.
        val ok = HandleRe.matches(handle) && available != false && !busy
        PrimaryButton(
            if (busy) "CLAIMING…" else "CLAIM IT",
            enabled = ok,
            onClick = {
                if (!ok) return@PrimaryButton
                busy = true
                scope.launch {
                    // The handle is stored on this device before the server is asked,
                    // so a failed claim still moves on with the local handle.
                    ctx.getSharedPreferences("butter_rat", Context.MODE_PRIVATE)
                        .edit().putString("pending_handle", handle).apply()
                    // claimHandle returns a Result, so a failure comes back as a value instead of
                    // being thrown here.
                    val r = withContext(Dispatchers.IO) { LanviraSession.claimHandle(handle) }
                    // The button is re-enabled before the outcome is handled, on both success and
                    // failure.
                    busy = false
                    r.onFailure {
                        // The server message is cut to 60 characters. A failure with no message
                        // shows the fallback text.
                        error = "CLAIMED ON THIS PHONE ONLY — ${it.message?.take(60) ?: "server did not answer"}"
                    }
                    // Reached on both success and failure, so navigation always goes on with the
                    // local handle.
                    onClaimed(handle)
                }
            },
        )
    }
}
