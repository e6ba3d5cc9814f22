/*
 * Walks the user through the wake-related phone settings held in a WakePerms.State, checks each
 * off once its verdict reads ON or SELF_ON, and then switches to an all-set view. WakePermsScreen
 * owns the move to that view: a counter of done steps that drives haptics, a delayed flag that
 * swaps in AllSet, and a six-second timer that calls onDone. Behind the content it cross-fades two
 * background washes and, with motion allowed, a set of rays. Steps draws one StepCard per step,
 * using Badge, Hint and the per-step text from copyFor. Its footer button opens the live step's
 * settings or leaves. WakeStrip is a separate compact banner that shows how many settings are
 * left.
 */
package online.galvivio.runner.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import online.galvivio.runner.net.WakePerms
import online.galvivio.runner.ui.Haptics
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.motion.reducedMotion
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.body
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.dotGlow
import online.galvivio.runner.ui.theme.mono

/**
 * Pit Wake — walkthrough for the phone settings listed in [WakePerms].
 * Each step is checked off as soon as its verdict reads done.
 */
@Composable
fun WakePermsScreen(
    state: WakePerms.State,
    step: WakePerms.Step,
    onOpen: (WakePerms.Step) -> Unit,
    onSelfConfirm: () -> Unit,
    onNotNow: () -> Unit,
    onDone: () -> Unit,
) {
    // Every haptic, delay and animation below is gated on this flag, so with reduced motion the
    // screen changes state instantly and stays silent.
    val reduced = reducedMotion()
    val ctx = LocalContext.current
    val view = LocalView.current

    // ── Rising edge: a check just lit up → light tick.
    var showAllSet by remember { mutableStateOf(state.allSet) }
    // Seeding with the current count means the first composition never fires a tick. showAllSet
    // starts from state.allSet, so a screen opened when everything is already set goes straight to
    // AllSet, and the effect keyed on showAllSet still runs its haptic and timer.
    var prevDone by remember { mutableIntStateOf(state.steps.count { state.isDone(it) }) }
    // Reruns whenever a different State arrives and compares its done count with the last one
    // seen. For example, prevDone 1 and a new state with 2 done gives one light tick. A drop from
    // 2 to 1 only moves the baseline.
    LaunchedEffect(state) {
        val done = state.steps.count { state.isDone(it) }
        // Only an increase ticks, so a setting turned back off is silent, and turning it on again
        // ticks again.
        if (done > prevDone && !reduced) Haptics.light(view)
        prevDone = done
    }

    // ── Final-step check landing holds ~660ms (reduced: 0) so it reads
    // before the wash — then one heavy haptic, then THE ALL SET moment.
    LaunchedEffect(state.allSet) {
        // Nothing in this screen sets showAllSet back to false, so once the all-set view is
        // showing it stays even if allSet later turns false.
        if (state.allSet && !showAllSet) {
            // The pause lets the last card's border and badge animations finish before the wash
            // and layout swap.
            delay(if (reduced) 0L else 660L)
            showAllSet = true
        }
    }
    // Keyed on the flag, so this runs once when it turns true. If the screen leaves composition
    // during the delay, the coroutine is cancelled and onDone is not called from here.
    LaunchedEffect(showAllSet) {
        if (showAllSet) {
            if (!reduced) Haptics.heavy(ctx)
            // The button and back press can call onDone sooner; this call happens only if the
            // screen is still composed after six seconds.
            delay(6000L)
            onDone()
        }
    }

    // System back finishes the ALL SET moment; otherwise it acts as NOT NOW.
    BackHandler {
        // Back never just pops while walking through; it goes through the same NOT NOW or done
        // callbacks the buttons use.
        if (showAllSet) onDone() else onNotNow()
    }

    // Children stack in order: washes, then rays, then the content on top.
    Box(Modifier.fillMaxSize().background(RT.void)) {
        // Two washes crossfade (.5s): the magenta pit wash fades out as the
        // green ALL SET wash fades in.
        val washFade by animateFloatAsState(
            if (showAllSet) 1f else 0f,
            if (reduced) snap() else tween(500, easing = Ease.standard),
            label = "wash",
        )
        // Holds the theme object in a local so the draw lambda below can read its colors.
        val c = RT
        Canvas(Modifier.fillMaxSize()) {
            // A fully faded wash is skipped rather than drawn at zero alpha. Under reduced motion
            // the snap makes washFade jump between 0 and 1, so only one wash is drawn.
            if (washFade < 1f) {
                drawRect(
                    Brush.radialGradient(
                        0f to c.magenta.copy(alpha = 0.45f), 0.45f to c.butter.copy(alpha = 0.08f),
                        0.74f to Color.Transparent,
                        center = Offset(size.width * 0.5f, size.height * 0.18f), radius = size.maxDimension * 0.74f,
                    ),
                    alpha = 1f - washFade,
                )
            }
            // The green wash is centred lower, at 36% of the height, the same point the rays start
            // from.
            if (washFade > 0f) {
                drawRect(
                    Brush.radialGradient(
                        0f to c.gain.copy(alpha = 0.40f), 0.45f to c.cyan.copy(alpha = 0.10f),
                        0.74f to Color.Transparent,
                        center = Offset(size.width * 0.5f, size.height * 0.36f), radius = size.maxDimension * 0.74f,
                    ),
                    alpha = washFade,
                )
            }
        }
        // Rays are skipped entirely with reduced motion, not just snapped.
        if (!reduced) {
            // Cross-fades between an empty slot (false) and the ray canvas (true), so the rays
            // fade in over 500 ms as the green wash arrives.
            Crossfade(
                targetState = showAllSet,
                animationSpec = tween(500),
                label = "rays",
            ) { ready ->
                if (ready) Canvas(Modifier.fillMaxSize()) {
                    // The origin matches the green wash centre: half the width and 36% of the
                    // height.
                    val ox = size.width * 0.5f
                    val oy = size.height * 0.36f
                    val r = size.maxDimension * 0.75f
                    val color = RT.gain
                    for (i in 0 until 4) {
                        // Angles are 45, 135, 225 and 315 degrees; for example, i = 2 gives 225° ≈
                        // 3.93 rad. Each line is 0.75 of the larger screen side long.
                        val a = ((i * 90) + 45) * Math.PI / 180.0
                        drawLine(
                            color.copy(alpha = 0.13f),
                            Offset(ox, oy),
                            Offset(ox + (cos(a) * r).toFloat(), oy + (sin(a) * r).toFloat()),
                            strokeWidth = 6f,
                        )
                    }
                }
            }
        }

        // Only one of the two layouts is composed at a time, so Steps and its card animations are
        // dropped when AllSet takes over.
        if (showAllSet) AllSet(state, reduced, onDone) else Steps(state, step, reduced, onOpen, onSelfConfirm, onNotNow)
    }
}

// ─── steps screen ───────────────────────────────────────────────────────────

@Composable
private fun Steps(
    s: WakePerms.State,
    walkStep: WakePerms.Step,
    reduced: Boolean,
    onOpen: (WakePerms.Step) -> Unit,
    onSelfConfirm: () -> Unit,
    onNotNow: () -> Unit,
) {
    // n and done feed the header count and the subtitle choice; done counts both ON and SELF_ON,
    // through state.isDone.
    val n = s.steps.size
    val done = s.steps.count { s.isDone(it) }
    // live is the step that currently needs action; null means none does, which the footer button
    // treats as finished.
    val live = s.live

    // The weighted inner column scrolls, while the footer column below it stays pinned at the
    // bottom.
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 0.dp), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            // Shows progress as done over total; for example, "1 OF 3".
            Text(
                "\uD83D\uDC00 PIT WAKE \u00B7 $done OF $n",
                color = RT.magenta,
                style = mono(12, letterSpacing = .28f),
                maxLines = 1,
            )
            Text(
                "LET THE RAT WAKE YOU",
                style = display(34, FontWeight.Bold).copy(color = RT.ink, lineHeight = 34.sp, lineBreak = LineBreak.Heading),
            )
            // The first matching branch wins. With n = 3, left = 1 and done = 2 the text is "One
            // more". With n = 1 the one-setting text shows even when that step is the last left.
            // Every n other than 1 and 3 falls to the "Two" text.
            Text(
                when {
                    n > 1 && s.left == 1 && done >= 1 -> "One more. Then your phone lights up for every runner."
                    n == 1 -> "One phone setting. Takes a minute. Your phone won't light up for a runner without it."
                    n == 3 -> "Three phone settings. Takes a minute. Your phone won't light up for a runner without them."
                    else -> "Two phone settings. Takes a minute. Your phone won't light up for a runner without them."
                },
                color = RT.ash,
                style = body(15),
            )
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A step missing from the verdict map renders as OFF. walkPinned is true only when
                // the step the user was last sent to is still the live one.
                s.steps.forEach { st ->
                    StepCard(
                        step = st,
                        number = stepNumber(s, st),
                        verdict = s.verdict[st] ?: WakePerms.Verdict.OFF,
                        isLive = st == live,
                        singleStep = n == 1,
                        walkPinned = walkStep == st && st == live,
                        reduced = reduced,
                        onSelfConfirm = onSelfConfirm,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Column(Modifier.fillMaxWidth().padding(bottom = 34.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Order matters. No live step means "BACK TO THE PIT". A live step that matches
            // walkStep means the user already went to settings once, so the label reads "TRY
            // AGAIN". Otherwise the label names Xiaomi or Android settings by step.
            val ctaLabel = when {
                live == null -> "BACK TO THE PIT"
                walkStep == live -> "TRY AGAIN \u2192"
                live == WakePerms.Step.MIUI_LOCK -> "OPEN XIAOMI SETTINGS \u2192"
                else -> "OPEN ANDROID SETTINGS \u2192"
            }
            // onOpen returns Unit, which is never null, so the elvis branch runs only when live is
            // null.
            PrimaryButton(ctaLabel) { live?.let(onOpen) ?: onNotNow() }
            // The Box gives the NOT NOW text a 48 dp-high tap target across the full width.
            Box(
                Modifier.fillMaxWidth().height(48.dp).clickable(onClick = onNotNow),
                Alignment.Center,
            ) {
                Text("NOT NOW", color = RT.ash, style = mono(14, letterSpacing = .2f))
            }
        }
    }
}

/** Badge number: notifications get 0, the other steps count from 1 in list order. */
private fun stepNumber(s: WakePerms.State, step: WakePerms.Step): Int =
    if (step == WakePerms.Step.NOTIFS) 0
    else s.steps.filter { it != WakePerms.Step.NOTIFS }.indexOf(step) + 1

/**
 * The when has no else branch, so it must cover every Step. Each branch bundles the headlines, the
 * rich live and hint texts, the dimmed line and the source tag that StepCard picks from.
 */
private fun copyFor(step: WakePerms.Step, singleStep: Boolean): Copy = when (step) {
    WakePerms.Step.NOTIFS -> Copy(
        "LET IT SQUEAK", "IT SQUEAKS",
        arrayOf("Notifications are off for Runner Terminal. Turn them on, then come back.").rich(),
        "Notifications are off for Runner Terminal.",
        "ANDROID \u00B7 NOTIFICATIONS",
        arrayOf("Didn't see it yet. The switch is at the top of the notifications page.").rich(butter = true),
    )
    // In the rich arrays, odd-indexed pieces are emphasised; here those are the two toggle names.
    WakePerms.Step.MIUI_LOCK -> Copy(
        "OPEN THE CAGE", "CAGE OPEN",
        arrayOf("Xiaomi hides apps on the lock screen. Turn on ", "Show on Lock screen", " and ", "Display pop-up windows while running in the background", ", then come back.").rich(),
        "Xiaomi hides apps on the lock screen. Two toggles under Other permissions.",
        "MIUI \u00B7 OTHER PERMISSIONS",
        arrayOf("Didn't see it yet. The toggle is called ", "Show on Lock screen", " \u2014 it's under Other permissions.").rich(butter = true),
    )
    // singleStep changes only the opening of the live text; the dimmed line always says "one
    // more".
    WakePerms.Step.FULL_SCREEN -> Copy(
        "LET IT RING", "IT RINGS",
        arrayOf(if (singleStep) "Android needs one thing: " else "Android needs one more: ", "Full screen notifications", " for Runner Terminal. Flip it, come back.").rich(),
        "Android needs one more: Full screen notifications for Runner Terminal.",
        "ANDROID \u00B7 SPECIAL APP ACCESS",
        arrayOf("Didn't see it yet. The toggle is called ", "Full screen notifications", " \u2014 it's under Special app access.").rich(butter = true),
    )
}

/** AnnotatedString helper — odd segments render semi-bold in butter or ink. */
private fun Array<String>.rich(butter: Boolean = false): AnnotatedString =
    buildAnnotatedString {
        // Even indices append plain text and odd indices are semi-bold. For example, ["a", "B",
        // "c"] styles only "B", in butter for hints and ink otherwise.
        forEachIndexed { i, seg ->
            if (i % 2 == 1) withStyle(SpanStyle(color = if (butter) RT.butter else RT.ink, fontWeight = FontWeight.SemiBold)) { append(seg) }
            else append(seg)
        }
    }

/**
 * Chooses among three layouts by verdict and liveness. Done cards show a status line. The live
 * card shows instructions, the source tag, an optional hint and, when unreadable, a self-confirm
 * button. Other cards show one dimmed line.
 */
@Composable
private fun StepCard(
    step: WakePerms.Step,
    number: Int,
    verdict: WakePerms.Verdict,
    isLive: Boolean,
    singleStep: Boolean,
    walkPinned: Boolean,
    reduced: Boolean,
    onSelfConfirm: () -> Unit,
) {
    val copy = copyFor(step, singleStep)
    // SELF_ON counts as done here as well, but assumed marks it so the card draws a dashed border
    // and "YOU SAID SO".
    val isDone = verdict == WakePerms.Verdict.ON || verdict == WakePerms.Verdict.SELF_ON
    val assumed = verdict == WakePerms.Verdict.SELF_ON
    // UNREADABLE swaps the source tag for a notice and adds the "I DID THIS" button on the live
    // card.
    val unreadable = verdict == WakePerms.Verdict.UNREADABLE
    val shape = RoundedCornerShape(12.dp)

    // Border color and butter glow on the live card animate over 220ms (reduced: instant).
    val borderColor by animateColorAsState(
        when {
            // Done beats live, so a card that is both gets the green border, not butter.
            isDone -> RT.gain.copy(alpha = .5f)
            isLive -> RT.butter
            else -> RT.rail
        },
        if (reduced) snap() else tween(220, easing = Ease.standard),
        label = "border",
    )
    // The glow starts 120 ms after the border change, and only the live, unfinished card glows.
    val glow by animateFloatAsState(if (isLive && !isDone) 1f else 0f, if (reduced) snap() else tween(220, 120, Ease.standard), label = "glow")

    // The shadow comes before clip so the butter glow draws outside the rounded shape. Cards that
    // are neither live nor done are dimmed to half alpha.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (!isLive && !isDone) 0.5f else 1f)
            .then(
                if (glow > 0f) Modifier.shadow(
                    elevation = (10f * glow).dp, shape = shape, ambientColor = RT.butter, spotColor = RT.butter,
                ) else Modifier,
            )
            .clip(shape)
            .background(RT.pit.copy(alpha = if (isLive || isDone) 0.88f else 0.6f), shape)
            .then(
                if (assumed) Modifier.drawBehind {
                    // A dashed green outline replaces the solid border for self-confirmed steps;
                    // its 12 dp corner radius matches the card shape.
                    drawRoundRect(
                        color = RT.gain.copy(alpha = 0.5f),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx()),
                        style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                    )
                } else Modifier.border(BorderStroke(1.dp, borderColor), shape),
            )
            .then(if (!reduced) Modifier.animateContentSize(tween(260, easing = Ease.standard)) else Modifier)
            .padding(horizontal = 16.dp, vertical = if (isDone) 14.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = if (isDone) Alignment.CenterVertically else Alignment.Top,
    ) {
        // The badge gets its own isDone and self flags so it can animate the number-to-check swap
        // on its own.
        Badge(number = number, isDone = isDone, self = assumed, live = isLive, reduced = reduced)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (isDone) 3.dp else 6.dp)) {
            Text(
                if (isDone) copy.doneHead else copy.liveHead,
                style = display(18, FontWeight.Bold).copy(color = RT.ink, lineHeight = 20.sp),
            )
            // Done is tested first, so a done card never shows the live instructions even while it
            // is the live step.
            when {
                isDone -> Text(
                    when {
                        assumed -> "YOU SAID SO"
                        // MIUI verification is labelled with its source; other OS-confirmed steps
                        // read just "VERIFIED".
                        step == WakePerms.Step.MIUI_LOCK -> "VERIFIED \u00B7 READ FROM MIUI"
                        else -> "VERIFIED"
                    },
                    color = if (assumed) RT.ash else RT.gain,
                    style = mono(11, letterSpacing = .12f),
                )
                isLive -> {
                    Text(copy.live, color = RT.ash, style = body(13))
                    // With an unreadable verdict the source tag is replaced by a dimmer notice
                    // that the user must confirm.
                    Text(
                        if (unreadable) "CAN'T CHECK THIS ON YOUR MIUI BUILD \u2014 YOU TELL US." else copy.source,
                        color = if (unreadable) RT.ashDim else RT.butter,
                        style = mono(11, letterSpacing = .12f),
                    )
                    // The "Didn't see it yet" hint appears only after the user has been sent to
                    // settings for this step and it is still live.
                    if (walkPinned) Hint(copy.hint)
                    // The 44 dp minimum height keeps the button tappable. onSelfConfirm takes no
                    // step argument.
                    if (unreadable) Box(
                        Modifier
                            .padding(top = 4.dp)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(RT.butter.copy(alpha = 0.1f), RoundedCornerShape(9.dp))
                            .border(BorderStroke(1.dp, RT.butter), RoundedCornerShape(9.dp))
                            .clickable(onClick = onSelfConfirm)
                            .padding(horizontal = 18.dp),
                        Alignment.Center,
                    ) {
                        // The label uses the display style in butter, matching the button's
                        // border.
                        Text(
                            "I DID THIS",
                            style = display(14, FontWeight.Bold).copy(color = RT.butter, letterSpacing = .12.em),
                        )
                    }
                }
                else -> Text(copy.dimmed, color = RT.ash, style = body(13))
            }
        }
    }
}

/**
 * A butter-tinted callout with a dot marker, holding a step's hint text.
 */
@Composable
private fun Hint(text: AnnotatedString) {
    Row(
        Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(RT.butter.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .border(BorderStroke(1.dp, RT.butter.copy(alpha = 0.35f)), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 5 dp top padding lowers the 8 dp dot to line up with the first text line.
        Box(Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape).background(RT.butter))
        // The explicit line height keeps wrapped hint lines evenly spaced next to the dot.
        Text(text, color = RT.ink, style = body(13).copy(lineHeight = 18.85f.sp))
    }
}

/**
 * A 28 dp circle that shows the step number until done and a check after.
 */
@Composable
private fun Badge(number: Int, isDone: Boolean, self: Boolean, live: Boolean, reduced: Boolean) {
    // Number→check swap: 220ms fade + scale from .8 (reduced: instant).
    AnimatedContent(
        targetState = isDone,
        transitionSpec = {
            if (reduced) fadeIn(snap()) togetherWith fadeOut(snap())
            else (fadeIn(tween(220)) + scaleIn(tween(220, easing = Ease.standard), 0.8f)) togetherWith fadeOut(tween(120))
        },
        label = "badge",
    ) { done ->
        Box(
            Modifier
                .size(28.dp)
                .then(
                    if (done && !self) Modifier.dotGlow(RT.gain, 14.dp) else Modifier,
                )
                .clip(CircleShape)
                .then(
                    when {
                        // Self-confirmed checks are outlined, confirmed ones filled green, the
                        // live number filled butter, and the rest outlined in rail. dotGlow is
                        // added only for confirmed checks.
                        done && self -> Modifier.border(BorderStroke(2.dp, RT.gain), CircleShape)
                        done -> Modifier.background(RT.gain)
                        live -> Modifier.background(RT.butter)
                        else -> Modifier.border(BorderStroke(1.dp, RT.rail), CircleShape)
                    },
                ),
            Alignment.Center,
        ) {
            // The smaller check for self-confirmed badges fits inside the 2 dp outline.
            if (done) Text(
                "\u2713",
                style = display(if (self) 12 else 15, FontWeight.Bold).copy(
                    color = if (self) RT.gain else Color(0xFF0B0508),
                ),
            )
            else Text(
                number.toString(),
                style = display(14, FontWeight.Bold).copy(color = if (live) Color(0xFF0B0508) else RT.ash),
            )
        }
    }
}

// ─── ALL SET moment ─────────────────────────────────────────────────────────

@Composable
private fun AllSet(state: WakePerms.State, reduced: Boolean, onDone: () -> Unit) {
    val appear by animateFloatAsState(
        1f,
        if (reduced) snap() else tween(320, easing = Ease.decel),
        label = "allset",
    )
    // Reads the available height so that short screens can leave out the ring mark.
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
        // short screens drop the ring mark
        val tall = maxHeight >= 700.dp
        // Content is top-aligned with 60 dp top padding; the weighted spacer near the end pushes
        // the button down.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 60.dp, end = 20.dp)
                .alpha(appear),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Prints the total over itself, such as "3 OF 3", whatever the verdicts are.
        Text(
            "\uD83D\uDC00 PIT WAKE \u00B7 ${state.steps.size} OF ${state.steps.size}",
            color = RT.gain,
            style = mono(12, letterSpacing = .28f),
            maxLines = 1,
        )
        // Shown only when the height is 700 dp or more. drawBehind does not clip, so the halos
        // spread past the 140 dp box: radii 140 × 0.62 ≈ 87 dp and 140 × 0.85 = 119 dp.
        if (tall) Box(
            Modifier.size(140.dp).drawBehind {
                drawCircle(RT.gain.copy(alpha = 0.35f), radius = size.minDimension * .31f * 2f)
                drawCircle(RT.gain.copy(alpha = 0.18f), radius = size.minDimension * .425f * 2f)
            },
            Alignment.Center,
        ) {
            WheelMark(140)
        }
        Text(
            "THE RAT CAN WAKE YOU NOW",
            style = display(34, FontWeight.Bold).copy(color = RT.ink, lineHeight = 34.sp, lineBreak = LineBreak.Heading),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        Text(
            "Next runner, your phone lights up. Go back to the pit.",
            color = RT.ash,
            style = body(15),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            modifier = Modifier.widthIn(max = 280.dp),
        )
        // Receipts — verdict-driven, like the walkthrough cards: OS-confirmed
        // steps print solid gain; self-confirmed steps print the gain-dashed
        // border with ✓ OUTLINE + "YOU SAID SO".
        Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One receipt per step. Only SELF_ON counts as assumed, so any other verdict,
            // including a missing one, prints as VERIFIED.
            state.steps.forEach { st ->
                val assumed = state.verdict[st] == WakePerms.Verdict.SELF_ON
                // The 10 dp shape is shared by the clip, background and border so they stay
                // aligned.
                val recShape = RoundedCornerShape(10.dp)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(recShape)
                        .background(RT.pit.copy(alpha = 0.85f), recShape)
                        .then(
                            if (assumed) Modifier.drawBehind {
                                drawRoundRect(
                                    color = RT.gain.copy(alpha = 0.5f),
                                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(10.dp.toPx()),
                                    style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                                )
                            } else Modifier.border(BorderStroke(1.dp, RT.gain.copy(alpha = 0.4f)), recShape),
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same outlined versus filled check as Badge, at 24 dp.
                    Box(
                        Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .then(
                                if (assumed) Modifier.border(BorderStroke(2.dp, RT.gain), CircleShape)
                                else Modifier.background(RT.gain),
                            ),
                        Alignment.Center,
                    ) {
                        Text("\u2713", style = display(if (assumed) 12 else 13, FontWeight.Bold).copy(
                            color = if (assumed) RT.gain else Color(0xFF0B0508),
                        ))
                    }
                    // Only doneHead is read, and singleStep affects only the live text, so false
                    // is passed here.
                    Text(copyFor(st, false).doneHead, Modifier.weight(1f), style = display(15, FontWeight.Bold).copy(color = RT.ink))
                    Text(
                        if (assumed) "YOU SAID SO" else "VERIFIED",
                        color = if (assumed) RT.ash else RT.gain,
                        style = mono(11, letterSpacing = .12f),
                    )
                }
            }
        }
        // The weighted spacer takes the leftover height, pinning the button 34 dp above the
        // bottom.
        Spacer(Modifier.weight(1f))
        Box(Modifier.fillMaxWidth().padding(bottom = 34.dp)) {
            PrimaryButton("BACK TO THE PIT", onDone)
        }
        }
    }
}

// ─── shared pieces ──────────────────────────────────────────────────────────

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    // The shadow comes before the clip so the magenta glow shows outside the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(60.dp)
            .shadow(18.dp, shape, ambientColor = RT.magenta, spotColor = RT.magenta)
            .clip(shape)
            .background(
                androidx.compose.ui.graphics.Brush.linearGradient(
                    listOf(Color(0xFFFF6FA8), RT.magenta),
                    androidx.compose.ui.geometry.Offset(0f, 0f),
                    androidx.compose.ui.geometry.Offset(1000f, 180f),
                ),
            )
            .clickable(onClick = onClick),
        Alignment.Center,
    ) {
        // The dark label on the pink-to-magenta gradient uses the same near-black as the filled
        // badges.
        Text(text, style = display(17, FontWeight.Bold).copy(color = Color(0xFF0B0508), letterSpacing = .14.em))
    }
}

/**
 * Compact banner showing how many wake settings are still [left];
 * tapping it calls [onTap].
 */
@Composable
fun WakeStrip(left: Int, onTap: () -> Unit, modifier: Modifier = Modifier) {
    // Shows how many settings are left, with a blinking dot.
    val reduced = reducedMotion()
    // Blinking dot; reduced motion keeps it steady and skips the transition.
    val blip = if (reduced) 1f else {
        // Alpha runs from 1 down to 0.28 over 700 ms and back, so one full blink takes 1.4 s.
        val pulse by rememberInfiniteTransition(label = "blip").animateFloat(
            1f, .28f,
            infiniteRepeatable(tween(700, easing = Ease.gait), RepeatMode.Reverse), label = "blipAlpha",
        )
        pulse
    }
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(RT.butter.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, RT.butter), RoundedCornerShape(10.dp))
            .clickable(onClick = onTap)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The blink is applied through alpha before the clip and background, so the whole dot
        // fades.
        Box(Modifier.size(8.dp).alpha(blip).clip(CircleShape).background(RT.butter))
        // Pluralises by count: 1 gives "1 SETTING LEFT", while 0 and 2 give "SETTINGS". Long text
        // ellipsises on one line so the arrow stays visible.
        Text(
            "RAT CAN'T WAKE YOU \u00B7 $left SETTING${if (left == 1) "" else "S"} LEFT",
            Modifier.weight(1f),
            color = RT.ink,
            style = mono(11, letterSpacing = .04f),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text("\u2192", style = display(16, FontWeight.Bold).copy(color = RT.butter))
    }
}
