/*
 * Shows a full-screen gate that asks for a seven-character invite code and calls onEntered only
 * when submitCode returns success with true. On first composition it loads the scarcity counts on
 * the IO dispatcher for the footer, then focuses an invisible text field. Typing goes into that
 * hidden field, while a row of seven drawn boxes shows each character, a caret slot and a failed
 * ("dead") state. Submitting runs submitCode on IO and turns each outcome into an error message.
 * Some failures also trigger a horizontal shake through one shared Animatable that offsets the
 * whole content column. A radial glow and a slowly rotating ray pattern are drawn behind
 * everything.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import online.galvivio.runner.data.Fmt
import online.galvivio.runner.net.ApiException
import online.galvivio.runner.net.GateClient
import online.galvivio.runner.net.Scarcity
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.brush100
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx
import online.galvivio.runner.ui.theme.outerGlow

/**
 * One shape is used for each code box's clip, background and border, so all three follow the same
 * 6dp outline.
 */
private val BoxR = RoundedCornerShape(6.dp)

@Composable
fun CodeScreen(onEntered: () -> Unit) {
    // Holds the normalized input, never more than seven characters, and drives both the hidden
    // field and the seven visible boxes.
    var code by remember { mutableStateOf("") }
    // True while a request is in flight; it blocks resubmission and switches the button label.
    var busy by remember { mutableStateOf(false) }
    // Null means no message is shown; it is cleared by any edit and at the start of each submit.
    var error by remember { mutableStateOf<String?>(null) }
    // Set only by shakeDead and reset only by an edit, so the boxes stay blood-coloured until the
    // user types again.
    var dead by remember { mutableStateOf(false) }
    // Stays null until the load finishes, and the footer shows its label without numbers until
    // then.
    var scarcity by remember { mutableStateOf<Scarcity?>(null) }
    val scope = rememberCoroutineScope()
    // Horizontal offset of the content column in dp, at rest at 0.
    val shake = remember { Animatable(0f) }
    val fr = remember { FocusRequester() }
    val kb = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so it runs once while the screen stays in composition. Focus is requested
    // only after the scarcity load returns, because both steps run in sequence in one coroutine.
    LaunchedEffect(Unit) {
        scarcity = withContext(Dispatchers.IO) { loadScarcity() }
        fr.requestFocus()
    }

    // Marks the code dead, then moves the offset to +8, -8, +8, -8, +8 and back to 0, each step
    // taking 40ms (about 240ms in all). It suspends until the animation ends, so callers run it
    // inside a coroutine.
    suspend fun shakeDead() {
        dead = true
        shake.snapTo(0f)
        repeat(5) { idx ->
            shake.animateTo(if (idx % 2 == 0) 8f else -8f, tween(40))
        }
        shake.animateTo(0f, tween(40))
    }

    fun submit() {
        // Drops the call while a request is pending or the code isn't exactly seven characters
        // long; this is what stops repeated taps during a request.
        if (busy || code.length != 7) return
        busy = true
        error = null
        // kb can be null when no keyboard controller is available, in which case nothing is
        // hidden.
        kb?.hide()
        scope.launch {
            // submitCode runs off the main thread and hands back a Result; both branches clear busy
            // before anything else so the button relabels even when navigating away.
            withContext(Dispatchers.IO) { submitCode(code) }.fold(
                onSuccess = { ok ->
                    busy = false
                    if (ok) onEntered() else {
                        // A successful call that returns false is treated as a rejected code and
                        // gets the same message and shake as a 403 with no "used" or "already"
                        // text.
                        error = "THAT CODE IS DEAD"
                        shakeDead()
                    }
                },
                onFailure = { e ->
                    busy = false
                    error = when {
                        // A 403 body is matched case-insensitively. For example, "Code ALREADY
                        // redeemed" lowercases to contain "already" and gives "SOMEBODY GOT THERE
                        // FIRST", while a 403 with any other body gives "THAT CODE IS DEAD".
                        e is ApiException && e.code == 403 -> {
                            if (e.body.lowercase().contains("used") ||
                                e.body.lowercase().contains("already")
                            ) {
                                "SOMEBODY GOT THERE FIRST"
                            } else {
                                "THAT CODE IS DEAD"
                            }
                        }
                        // 429 gets its own message; any other ApiException shows its status (a 500
                        // gives "GATE ERROR 500"), and any non-ApiException failure shows "NETWORK
                        // ERROR".
                        e is ApiException && e.code == 429 -> "TOO MANY TRIES — WAIT"
                        e is ApiException -> "GATE ERROR ${e.code}"
                        else -> "NETWORK ERROR"
                    }
                    if (e is ApiException && e.code == 403) {
                        // Only 403 shakes and marks the boxes dead. Rate limits, other status
                        // codes and network errors show their text but leave the boxes in their
                        // normal colours.
                        shakeDead()
                    }
                },
            )
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(RT.void),
    ) {
        // vault rays + violet radial
        Canvas(Modifier.fillMaxSize()) {
            // The glow is centred horizontally at 40% of the height, the same point VaultRays
            // rotates around, with a radius of 0.68 of the larger side.
            drawRect(
                Brush.radialGradient(
                    listOf(RT.violet.copy(alpha = 0.34f), Color.Transparent),
                    center = Offset(size.width * 0.5f, size.height * 0.4f),
                    radius = size.maxDimension * 0.68f,
                ),
            )
        }
        // Drawn after the gradient so the rays sit on top of it, and both sit beneath the content
        // column declared next.
        VaultRays()

        // Reading shake.value here recomposes the column on each animation frame, so the icon,
        // text, boxes and button all move sideways together.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .offset(x = shake.value.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 242dp wide while letting it shrink on narrow screens.
            Column(
                Modifier
                    .widthIn(max = 242.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                VaultLockIcon(34)
                Spacer(Modifier.height(10.dp))
                Text(
                    "THE PIT IS INVITE ONLY",
                    style = monoPx(9, FontWeight.W500, 0.28f)
                        .copy(fontSize = 9.5.sp),
                    color = RT.violet,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 9.dp),
                )
                Text(
                    "GOT A\nCODE?",
                    style = displayPx(33, FontWeight.W700).copy(
                        letterSpacing = (-0.02f).em,
                        lineHeight = 32.34.sp,
                    ),
                    color = RT.ink,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                Text(
                    "Somebody already inside has to drag you in.",
                    style = bodyPx(12),
                    color = RT.ash,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .padding(bottom = 18.dp),
                )

                // 7-box input
                Box(Modifier.padding(bottom = 16.dp)) {
                    // The field has transparent text and cursor and is stretched over the Row by
                    // matchParentSize, so it receives focus and keystrokes while the Row does the
                    // drawing. Each change is normalized and cut to seven characters, so a pasted
                    // nine-character string keeps its first seven after normalization, and any
                    // edit clears the error and dead state.
                    BasicTextField(
                        value = code,
                        onValueChange = {
                            code = GateClient.normalizeCode(it).take(7)
                            error = null
                            dead = false
                        },
                        modifier = Modifier
                            .matchParentSize()
                            .focusRequester(fr),
                        textStyle = monoPx(1).copy(color = Color.Transparent),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        singleLine = true,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(Color.Transparent),
                    )
                    // The Row's size sets the Box's size, which the hidden field then matches.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        repeat(7) { i ->
                            val ch = code.getOrNull(i)
                            val filled = ch != null
                            // The caret is the first empty slot. With code "AB3" it falls on index
                            // 3, and once all seven slots are filled no box is the caret.
                            val isCaret = i == code.length && code.length < 7
                            // Dead takes priority over everything. Filled and caret boxes share
                            // the violet border, and untouched boxes use the rail colour.
                            val border = when {
                                dead -> RT.blood
                                filled -> RT.violet
                                isCaret -> RT.violet
                                else -> RT.rail
                            }
                            // The caret box gets no violet tint, only its border and glow, so it
                            // reads as empty.
                            val bg = when {
                                dead -> RT.blood.copy(alpha = 0.12f)
                                filled -> RT.violet.copy(alpha = 0.14f)
                                else -> Color.White.copy(alpha = 0.03f)
                            }
                            // The glow is added before clip, so the clip to BoxR doesn't cut it
                            // off.
                            Box(
                                Modifier
                                    .width(28.dp)
                                    .height(38.dp)
                                    .then(
                                        if (isCaret) Modifier.outerGlow(
                                            RT.violet,
                                            14.dp,
                                            6.dp,
                                        ) else Modifier,
                                    )
                                    .clip(BoxR)
                                    .background(bg, BoxR)
                                    .border(1.dp, border, BoxR),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (filled) {
                                    Text(
                                        ch.toString(),
                                        style = displayPx(17, FontWeight.W700),
                                        color = if (dead) RT.blood else RT.ink,
                                    )
                                }
                            }
                        }
                    }
                }

                // The message sits between the boxes and the button and disappears as soon as
                // error goes back to null.
                error?.let {
                    Text(
                        it,
                        style = monoPx(10, FontWeight.W500, 0.12f),
                        color = RT.blood,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }

                // enabled only changes the button's alpha, and the clickable still fires. Short
                // codes are therefore handled here with "ENTER THE CODE", while full-length taps
                // go to submit, whose guard ignores taps during a pending request.
                UnlockButton(
                    label = if (busy) "CHECKING…" else "UNLOCK",
                    enabled = !busy && code.length == 7,
                    onClick = {
                        if (code.length < 7) {
                            error = "ENTER THE CODE"
                            // shakeDead also sets dead, so an incomplete code turns the boxes
                            // blood-coloured until the next edit.
                            scope.launch { shakeDead() }
                        } else {
                            submit()
                        }
                    },
                    modifier = Modifier.padding(bottom = 10.dp),
                )

                // The numbers are formatted with Fmt.count once scarcity has loaded; before that
                // only the labels appear.
                Text(
                    scarcity?.let { "${Fmt.count(it.ratsInside)} RATS INSIDE · ${Fmt.count(it.codesLeft)} CODES LEFT TODAY" }
                        ?: "RATS INSIDE · CODES LEFT TODAY",
                    style = monoPx(9, letterSpacing = 0.08f),
                    color = RT.ashDim,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp,
                )
            }
        }
    }
}

/**
 * Draws a padlock on a square canvas iconSize dp wide, with every coordinate given as a fraction
 * of the canvas width or height.
 */
@Composable
private fun VaultLockIcon(iconSize: Int) {
    Canvas(Modifier.size(iconSize.dp)) {
        val w = size.width
        val h = size.height
        // The stroke is 11% of the width but never under 2.5px; a 34px-wide canvas gives 3.74px.
        val strokeW = (w * 0.11f).coerceAtLeast(2.5f)
        val arc = Path()
        // The shackle's ends rest at 0.48h, below the body's top edge at 0.42h, so the body drawn
        // next covers them and the shackle looks seated.
        arc.moveTo(w * 0.30f, h * 0.48f)
        arc.cubicTo(
            w * 0.30f, h * 0.10f,
            w * 0.70f, h * 0.10f,
            w * 0.70f, h * 0.48f,
        )
        drawPath(
            arc,
            color = Color(0xFFC08CFF),
            style = Stroke(width = strokeW, cap = StrokeCap.Round),
        )
        val lockBrush = Brush.linearGradient(
            listOf(Color(0xFFC08CFF), RT.violet),
            start = Offset(w * 0.2f, h * 0.4f),
            end = Offset(w * 0.8f, h * 0.95f),
        )
        // The body spans x 0.18w–0.82w and y 0.42h–0.90h, with the gradient running from its upper
        // left to its lower right.
        drawRoundRect(
            brush = lockBrush,
            topLeft = Offset(w * 0.18f, h * 0.42f),
            size = androidx.compose.ui.geometry.Size(w * 0.64f, h * 0.48f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.12f),
        )
        // The keyhole is this circle plus the slot below, which starts at the circle's centre and
        // is centred on 0.5w (0.455w + 0.045w).
        drawCircle(
            color = Color(0xFF0B0508),
            radius = w * 0.075f,
            center = Offset(w * 0.5f, h * 0.58f),
        )
        drawRoundRect(
            color = Color(0xFF0B0508),
            topLeft = Offset(w * 0.455f, h * 0.58f),
            size = androidx.compose.ui.geometry.Size(w * 0.09f, h * 0.20f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.045f),
        )
    }
}

/**
 * Draws a gradient pill with a glow inside a full-width tap area; enabled changes only the alpha,
 * not whether taps are handled.
 */
@Composable
private fun UnlockButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val br = brush100(Color(0xFFC08CFF), Color(0xFF9B5CFF))
    // The outer Box sets the Space.hit touch height, and the 38.5dp pill is centred inside it.
    Box(
        modifier
            .fillMaxWidth()
            .height(Space.hit)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(38.5.dp)
                .outerGlow(Color(0xFF9B5CFF), 26.dp, 9.dp, 0.95f)
                .clip(Radius.md)
                .background(br, Radius.md)
                .alpha(if (enabled) 1f else 0.55f),
            contentAlignment = Alignment.Center,
        ) {
            // Turning off font padding and trimming the line height on both ends keeps the
            // single-line label centred vertically in the pill.
            Text(
                label.uppercase(),
                style = displayPx(14, FontWeight.W700).copy(
                    fontSize = 14.5.sp,
                    letterSpacing = 0.16.em,
                    lineHeight = 14.5.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
                color = Color(0xFF0B0508),
            )
        }
    }
}

/** Slow rotating conic vault rays, 22s/rev. */
@Composable
private fun VaultRays() {
    val inf = rememberInfiniteTransition(label = "vaultRays")
    // Turns linearly from 0 to 360 and restarts; because 360° and 0° are the same angle, the
    // restart has no visible jump.
    val spinAnim = inf.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(22_000, easing = Ease.linear), RepeatMode.Restart),
        label = "angle",
    )
    Canvas(Modifier.fillMaxSize()) {
        val rot = spinAnim.value
        val cx = size.width / 2f
        // The centre sits at 40% of the height, matching the radial glow in CodeScreen.
        val cy = size.height * 0.40f
        withTransform({
            rotate(rot, Offset(cx, cy))
        }) {
            // There are 20 wedges spaced 18° apart, each 9° wide, so half of every turn is lit;
            // for example, wedge 1 covers 18° to 27°.
            val rays = 20
            for (i in 0 until rays) {
                val a0 = Math.toRadians(i * (360.0 / rays))
                val a1 = Math.toRadians(i * (360.0 / rays) + 9.0)
                // From a centre at (0.5w, 0.4h), the farthest corner is at most about 0.78 of the
                // larger side away, so a radius of 1.45 keeps the wedge tips off-screen at every
                // angle.
                val r = size.maxDimension * 1.45f
                val p = Path().apply {
                    moveTo(cx, cy)
                    lineTo(
                        cx + (cos(a0) * r).toFloat(),
                        cy + (sin(a0) * r).toFloat(),
                    )
                    lineTo(
                        cx + (cos(a1) * r).toFloat(),
                        cy + (sin(a1) * r).toFloat(),
                    )
                    close()
                }
                // The wedges never overlap, so each lit area is exactly 20% violet over the
                // gradient.
                drawPath(p, color = RT.violet.copy(alpha = 0.20f))
            }
        }
    }
}
