/*
 * Two onboarding screens built with Jetpack Compose. BootScreen asks the research status endpoint
 * for a pair count and shows it in a pulsing status line over slowly turning rays. After a minimum
 * wait it calls onReady, passing only the invite flag. HowItWorksScreen lists four numbered steps,
 * optionally quoting a pair count it receives, then offers a continue button. PulseDot and
 * BootRays are private drawing helpers used only by BootScreen.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun BootScreen(onReady: (inviteOk: Boolean) -> Unit) {
    // Starts as CONNECTING and is set once, after the fetch finishes.
    var status by remember { mutableStateOf("CONNECTING") }
    var pairCount by remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so the fetch and wait run once per entry into composition; if the screen
    // leaves composition the coroutine is cancelled and onReady is not called.
    LaunchedEffect(Unit) {
        val start = System.currentTimeMillis()
        val inviteOk = withContext(Dispatchers.IO) { true }
        // runCatching turns any network or JSON exception into a null count, so a failed fetch
        // only leaves the status at CONNECTING.
        pairCount = withContext(Dispatchers.IO) { runCatching {
            // Three response shapes are tried in order: top-level pairs, then pair_count, then
            // status.pairs. The first match wins and anything else yields null.
            ButterApi.getJson("/api/v1/research/status").let { o ->
                when {
                    o.has("pairs") -> o.optInt("pairs")
                    o.has("pair_count") -> o.optInt("pair_count")
                    o.optJSONObject("status")?.has("pairs") == true -> o.getJSONObject("status").optInt("pairs")
                    else -> null
                }
            }
        }.getOrNull() }
        // A count of 1234 becomes SNIFFING followed by Fmt.count(1234) and PAIRS; a null count
        // keeps CONNECTING.
        status = pairCount?.let { "SNIFFING ${Fmt.count(it)} PAIRS" } ?: "CONNECTING"
        // Pads the screen to at least 900 ms since start. A 300 ms fetch waits 600 ms more; a 1500
        // ms fetch waits 0.
        val remaining = (900L - (System.currentTimeMillis() - start)).coerceAtLeast(0).coerceAtMost(4000)
        delay(remaining)
        // Time left until 4000 ms since start, used only if it is smaller than the first wait.
        // With a 300 ms fetch, remaining is 600 and remaining2 is about 3100 after the first
        // delay, so no second wait follows.
        val remaining2 = (4000L - (System.currentTimeMillis() - start)).coerceAtLeast(0)
        if (remaining2 < remaining) delay(remaining2)
        // Runs on the effect's coroutine once the waits are done.
        onReady(inviteOk)
    }

    Box(modifier = Modifier.fillMaxSize().background(RT.Void)) {
        // Rays sit behind the content at 32% opacity.
        BootRays(Modifier.fillMaxSize().alpha(0.32f))
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WheelMark(size = 104)
            Spacer(Modifier.height(22.dp))
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = RT.Butter)) { append("RUNNER") }
                    withStyle(SpanStyle(color = RT.Ink)) { append(" TERMINAL") }
                },
                style = displayPx(26, FontWeight.Bold).copy(letterSpacing = (-0.01f).em, lineHeight = 26.sp),
            )
            Spacer(Modifier.height(38.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PulseDot()
                Spacer(Modifier.width(7.dp))
                Text(status, color = RT.Gain, style = monoPx(10, letterSpacingEm = 0.14f))
            }
        }
    }
}

@Composable
private fun PulseDot() {
    val inf = rememberInfiniteTransition(label = "dot")
    // Fades between 35% and full opacity over 900 ms each way, a 1.8 s full cycle.
    val pulseAlpha by inf.animateFloat(0.35f, 1f, infiniteRepeatable(tween(900, easing = Ease.Standard), RepeatMode.Reverse), label = "pulse")
    Box(Modifier.size(7.dp).alpha(pulseAlpha).background(RT.Gain, CircleShape))
}

@Composable
private fun BootRays(modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "bootRays")
    // One full turn every 22 s; Restart jumps from 360 back to 0, which looks seamless because the
    // two angles are the same.
    val rot by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(22000, easing = Ease.Linear), RepeatMode.Restart), label = "ang")
    Canvas(modifier) {
        val cx = size.width / 2f
        // The pivot sits 42% down the canvas, slightly above centre, near the logo.
        val cy = size.height * 0.42f
        // Ray length is 0.7 of the longer side. On a 400×800 canvas that gives 560, beyond the
        // farthest corner at about 505, so tips stay off-screen while rotating.
        val r = size.maxDimension * 0.7f
        rotate(rot, pivot = Offset(cx, cy)) {
            // 20 wedges start every 18° and each spans 9°, so lit and dark sectors alternate
            // evenly around the full circle.
            for (i in 0 until 20) {
                val a1 = Math.toRadians((i * 18.0)); val a2 = Math.toRadians((i * 18.0 + 9.0))
                val path = Path().apply {
                    moveTo(cx, cy)
                    lineTo(cx + (r * cos(a1)).toFloat(), cy + (r * sin(a1)).toFloat())
                    lineTo(cx + (r * cos(a2)).toFloat(), cy + (r * sin(a2)).toFloat())
                    close()
                }
                drawPath(path, RT.Butter.copy(alpha = 0.12f))
            }
        }
        // Drawn outside the rotate block, so the glow stays fixed. Its radius is 0.55 of the
        // shorter side, fading from 8% butter to transparent.
        drawRect(
            Brush.radialGradient(listOf(RT.Butter.copy(alpha = 0.08f), Color.Transparent),
                center = Offset(cx, cy), radius = size.minDimension * 0.55f),
        )
    }
}

@Composable
fun HowItWorksScreen(onContinue: () -> Unit, pairCount: Int? = null) {
    // Without a count, a generic line stands in for the number.
    val pairsLine = pairCount?.let { "${Fmt.count(it)} pairs watched every block." }
        ?: "Pairs watched every block — sniffing live."
    // Each step holds a number label, an accent colour for that label, and a title paired with
    // body text.
    val steps = listOf(
        Triple("01", RT.Magenta, "WE FIND THE RUNNER" to pairsLine),
        Triple("02", RT.Gain, "YOU SEE THE FORM" to "Last 12 tokens on the same signal, and how they ran."),
        Triple("03", RT.Butter, "YOU SEND IT" to "One tap. Pick your stack, pick your cheese."),
        Triple("04", RT.Cyan, "IT SELLS ITSELF" to "A real limit order fires at your cheese."),
    )
    Column(
        modifier = Modifier.fillMaxSize().background(RT.Void).padding(horizontal = 17.dp).padding(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            buildAnnotatedString {
                append("WE SNIFF.\nYOU SEND.\n")
                withStyle(SpanStyle(color = RT.Gain)) { append("CHEESE GETS PAID.") }
            },
            color = RT.Ink,
            style = displayPx(23, FontWeight.Bold).copy(letterSpacing = (-0.01f).em, lineHeight = 25.76f.sp),
        )
        Spacer(Modifier.height(22.dp))
        for ((label, color, pair) in steps) {
            Row(Modifier.fillMaxWidth().padding(bottom = 15.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
                Text(label, color = color, style = monoPx(11, letterSpacingEm = 0.10f), modifier = Modifier.padding(top = 2.dp))
                // The weighted column takes the width left after the label, so long body text
                // wraps instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(pair.first, color = RT.Ink, style = displayPx(13, FontWeight.Bold).copy(fontSize = 12.5.sp, letterSpacing = 0.03f.em))
                    Spacer(Modifier.height(2.dp))
                    Text(pair.second, color = RT.Ash, style = bodyPx(11).copy(lineHeight = 15.950001f.sp))
                }
            }
        }
        // The weighted spacer absorbs spare height, pinning the button and disclaimer to the
        // bottom whatever the step text length.
        Spacer(Modifier.weight(1f))
        // onContinue goes straight to the button; the screen keeps no state of its own.
        PrimaryButton("LET ME IN", color = RT.Magenta, colorHi = Color(0xFFFF6FA8), onClick = onContinue)
        Spacer(Modifier.height(11.dp))
        Text("YOU CAN LOSE IT ALL. OBVIOUSLY.", color = RT.AshDim, style = monoPx(8, letterSpacingEm = 0.08f), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}
