/*
 * Provides the app's small Compose building blocks: text styles for eyebrows, values and body
 * copy, a bordered card, a pulsing status dot, badges, buttons, pills and token avatars. They take
 * colours, shapes and sizes from the theme objects RT, Radius and Space and from the mono, display
 * and body style helpers and their Px variants. Several are built from others: StatTile puts Label
 * and Value inside Surface, and TokenAvatar falls back to InitialsAvatar and opens LogoLightbox on
 * tap. Any state stays inside one composable, such as the hold progress in BailPill or the
 * lightbox flag in TokenAvatar, so no call order is needed between them.
 */
package online.galvivio.runner.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import java.util.Locale
import kotlinx.coroutines.delay
import online.galvivio.runner.data.Breed
import online.galvivio.runner.data.TokenNames
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.motion.reducedMotion
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.body
import online.galvivio.runner.ui.theme.brush100
import online.galvivio.runner.ui.theme.brushCardPit
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.dotGlow
import online.galvivio.runner.ui.theme.mono
import online.galvivio.runner.ui.theme.monoPx
import online.galvivio.runner.ui.theme.outerGlow

/*
 * Reusable UI primitives.
 */

/** Mono caps eyebrow. */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 8,
    color: Color = RT.ashDim,
    letterSpacing: Float = 0.14f,
    letter: Float = letterSpacing, letterEm: Float = letter, letterSpacingEm: Float = letterEm, tracking: Float = letterSpacingEm,
) {
    // Only tracking reaches the style. It defaults through the chain letter, letterEm,
    // letterSpacingEm and tracking back to letterSpacing, so the alias named last in that chain
    // overrides the earlier ones. Passing letterSpacing = 0.2f alone gives tracking 0.2f. The text
    // is always uppercased here, so callers may pass mixed case.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = color,
        style = mono(size, letterSpacing = tracking),
    )
}

/** Display value, bold. */
@Composable
fun Value(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 14,
    color: Color = RT.ink,
    weight: FontWeight = FontWeight.Bold,
) {
    // The size and weight go straight into the display style, and the text is shown as given, with
    // no case change.
    Text(
        text,
        modifier = modifier,
        color = color,
        style = display(size, weight),
    )
}

/** Body text. */
@Composable
fun Body(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 11,
    color: Color = RT.ash,
) {
    // Body copy keeps the caller's casing and uses the ash colour unless overridden.
    Text(text, modifier = modifier, color = color, style = body(size))
}

/** The flat data card. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = Radius.lg,
    /** Hairline border colour. */
    borderColor: Color = RT.rail,
    /** Flat fill, used when [cardPit] is false. */
    fill: Color = RT.pit,
    /** Draws the card-pit gradient brush instead of the flat fill. */
    cardPit: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only one fill is ever applied: the gradient brush when cardPit is true, otherwise the flat
    // fill colour. Both are drawn in the same shape as the border.
    val fillBrush = if (cardPit) Modifier.background(brushCardPit(), shape)
                    else Modifier.background(fill, shape)
    // clip comes first, so the fill and the child content are cut to the rounded shape. The border
    // is drawn last, on top of the fill.
    Column(
        modifier = modifier
            .clip(shape)
            .then(fillBrush)
            .border(BorderStroke(1.dp, borderColor), shape),
        content = content,
    )
}

/** Live-state dot — pulses unless reduced motion is on. */
@Composable
fun LiveDot(
    color: Color = RT.gain,
    size: Int = 6,
) {
    // When reduced motion is on, no infinite transition is created and the dot stays at full
    // opacity.
    val reduced = reducedMotion()
    val pulse = if (reduced) {
        1f
    } else {
        // The alpha runs from 0.35 to 1 over 900 ms, then reverses, so one full dim-bright-dim
        // cycle takes 1800 ms.
        val infinite = rememberInfiniteTransition("dot")
        val a by infinite.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900, easing = Ease.standard), RepeatMode.Reverse),
            label = "dotAlpha",
        )
        a
    }
    // alpha comes before dotGlow, so the pulse fades the glow as well as the dot. The circle clip
    // comes after dotGlow, so it shapes the background fill but not whatever dotGlow draws.
    Box(
        modifier = Modifier
            .size(size.dp)
            .alpha(pulse)
            // Glow in the dot's own colour.
            .dotGlow(color, 9.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/** Breed badge: breed-coloured outline around the breed label. Only SWARM
 * gets a tinted fill. */
@Composable
fun BreedBadge(breed: Breed, modifier: Modifier = Modifier) {
    // Every breed gets a 1dp outline in its own colour. Only SWARM also gets a fill of that colour
    // at 12% alpha; all other breeds keep a transparent background.
    Box(
        modifier = modifier
            .clip(Radius.xs)
            .background(
                if (breed == Breed.SWARM) breed.color.copy(alpha = 0.12f) else Color.Transparent,
                Radius.xs,
            )
            .border(BorderStroke(1.dp, breed.color), Radius.xs)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        // The label is smaller and more tightly tracked than the Label defaults (7 against 8, 0.10
        // against 0.14).
        Label(breed.label, size = 7, color = breed.color, letterSpacing = 0.10f)
    }
}

/** Summary stat tile: KEY over VALUE on a medium-radius Surface. */
@Composable
fun StatTile(
    key: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = RT.ink,
) {
    // Uses the flat fill, since cardPit is left false, with the medium radius instead of Surface's
    // default large one.
    Surface(
        modifier = modifier,
        shape = Radius.md,
    ) {
        // The key is uppercased by Label, but the value is shown as given.
        Column(Modifier.padding(10.dp)) {
            Label(key, size = 7, letterSpacing = 0.14f)
            Spacer(Modifier.height(4.dp))
            Value(value, size = 18, color = valueColor)
        }
    }
}

/** Primary CTA — glossy gradient from colorHi to color. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = RT.butter,
    colorHi: Color = RT.butterHi,
    enabled: Boolean = true,
    bg: Color = color, fg: Color = colorHi, containerColor: Color = bg, contentColor: Color = fg,
    onClick: () -> Unit,
) {
    // The outer Box carries the click and the Space.hit height. The visible bar inside it is
    // 38.5dp tall and centred, so a tap in the band around the bar still counts.
    val shape = Radius.md
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(Space.hit)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // containerColor and contentColor default through bg and fg to color and colorHi. When
        // enabled, the gradient runs from contentColor to containerColor and the glow uses
        // containerColor. When disabled, the click is off and the bar becomes a flat pit2 fill
        // with a rail hairline and no glow.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.5f.dp)
                // Outer glow only while enabled.
                .then(if (enabled) Modifier.outerGlow(containerColor, 22.dp, 9.dp, 0.9f) else Modifier)
                .clip(shape)
                .then(
                    if (enabled) Modifier.background(brush100(contentColor, containerColor), shape)
                    else Modifier.background(RT.pit2, shape).border(BorderStroke(1.dp, RT.rail), shape)
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The style starts from displayPx(14) and overrides the size to 14.5sp. Line height is
            // set equal to the font size so that trimming removes the extra space above and below
            // the glyphs.
            Text(
                text.uppercase(),
                color = if (enabled) Color(0xFF0B0508) else RT.ashDim,
                // Bold 14.5sp, optically centred with no font padding.
                style = displayPx(14, FontWeight.Bold).copy(
                    fontSize = 14.5.sp, letterSpacing = 0.16f.em, lineHeight = 14.5.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
            )
        }
    }
}

/** Ghost button — hairline outline. */
@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = RT.ash,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 12dp vertical padding is inside the tapped and
    // rippled area. clip comes before the border and the click, so the ripple stays inside the
    // rounded outline.
    val shape = Radius.md
    // heightIn(Space.hit): the hit target is a floor, taller content may grow it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .clip(shape)
            .border(BorderStroke(1.dp, RT.rail), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Shrinks the label to fit the available width.
        FitText(text.uppercase(), monoPx(12, FontWeight.Bold, letterSpacing = 0.16f), color = color)
    }
}

/**
 * Bail button — hold to arm: the 1.2s meter fills only while the button is
 * held; a full meter fires onClick, releasing early resets it.
 */
@Composable
fun BailPill(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Each press starts a fresh fill; releasing (or completing) drops it to 0.
    var holding by remember { mutableStateOf(false) }
    // progress runs from 0 to 1. It is derived from the time elapsed since the press began, not
    // added up frame by frame, so a slow frame cannot stretch the 1.2 s hold.
    var progress by remember { mutableStateOf(0f) }
    // The effect is keyed on holding, so every change restarts it. A release cancels the running
    // loop, and the new run resets progress to 0.
    LaunchedEffect(holding) {
        if (!holding) { progress = 0f; return@LaunchedEffect }
        val start = System.currentTimeMillis()
        // Example: 600 ms into a hold, progress is 600 / 1200 = 0.5. It is polled every 16 ms
        // until it reaches 1.
        while (holding && progress < 1f) {
            progress = ((System.currentTimeMillis() - start).toFloat() / 1200f).coerceIn(0f, 1f)
            // holding is cleared before onClick runs, so the effect restarts and resets the meter,
            // and one hold fires onClick only once.
            if (progress >= 1f) { holding = false; onClick(); break }
            delay(16)
        }
    }
    Box(
        modifier = modifier
            .clip(Radius.pill)
            .background(RT.amber.copy(alpha = 0.12f), Radius.pill)
            .border(BorderStroke(1.dp, RT.amber.copy(alpha = 0.6f)), Radius.pill)
            .pointerInput(Unit) {
                // The key is Unit, so the detector is installed once. It only writes the holding
                // state, and holding is cleared whether the press ends in a release or a cancel.
                detectTapGestures(
                    onPress = {
                        holding = true
                        tryAwaitRelease()
                        holding = false
                    },
                )
            }
            .heightIn(min = Space.hit)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize gives the meter the pill's size, wrapContentWidth(Start) pins it to the
        // left, and fillMaxWidth(progress) sets its width to that fraction. At progress 0 the
        // meter has no width.
        Box(
            Modifier.matchParentSize().wrapContentWidth(Alignment.Start).fillMaxWidth(progress).background(RT.amber.copy(alpha = 0.30f)),
        )
        // The text is drawn after the meter, so it sits above the fill.
        Text(if (holding) "HOLD" else "BAIL", color = RT.amber, style = displayPx(10, FontWeight.Bold))
    }
}

/** Streak pill: 🔥+streak on a gradient fill, with the house line below. */
@Composable
fun StreakPill(streak: Int, modifier: Modifier = Modifier, houseEdge: Double? = null) {
    // Aligning to End keeps the house line flush right under the pill.
    Column(modifier, horizontalAlignment = Alignment.End) {
        Box(
            modifier = Modifier
                .clip(Radius.pill)
                .background(Brush.linearGradient(listOf(RT.magenta, RT.amber)), Radius.pill)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // The streak is shown as given, including zero or negative values.
            Text(
                "🔥 $streak",
                color = Color(0xFF0B0508),
                style = displayPx(11, FontWeight.Bold),
            )
        }
        // A null houseEdge hides the line and its spacer. toInt truncates toward zero, so 2.9
        // shows as HOUSE 2%.
        if (houseEdge != null) {
            Spacer(Modifier.height(3.dp))
            Text(
                // House edge — mono 7 muted, one line below the streak.
                "HOUSE ${houseEdge.toInt()}%",
                color = RT.ashDim,
                style = monoPx(7, letterSpacing = 0.08f),
            )
        }
    }
}

/**
 * Token avatar. Precedence — explicit image URL ➜ logo looked up by token
 * name ➜ initials fallback — is resolved in the composition.
 *
 * Tapping the image opens a full-screen LogoLightbox.
 *
 * @param url   explicit image; used only when it starts with "http".
 * @param mint  the token's mint, looked up in TokenNames for a logo.
 */
@Composable
fun TokenAvatar(
    symbol: String,
    size: Int = 32,
    url: String? = null,
    mint: String? = null,
) {
    // An explicit image URL wins; otherwise look the token up in TokenNames
    // and use its image; otherwise the initials avatar (symbol-hue gradient).
    val image = (url?.takeIf { it.startsWith("http") })
        ?: mint?.takeIf { it.isNotBlank() }?.let { TokenNames.lookup(it)?.image }
    // When no image source is found, the initials avatar is shown, with no tap handling and no
    // lightbox.
    if (image == null) { InitialsAvatar(symbol, size); return }
    // The lightbox flag is kept per avatar. Tapping the image sets it, and the lightbox's onClose
    // clears it.
    var showLightbox by remember { mutableStateOf(false) }
    // The initials avatar stands in while the image loads and if it fails, so a bad URL still
    // shows the symbol-hued fallback.
    SubcomposeAsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(image)
            .crossfade(true)
            .build(),
        contentDescription = symbol,
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .border(BorderStroke(1.dp, RT.rail), CircleShape)
            .clickable { showLightbox = true },
        loading = { InitialsAvatar(symbol, size) },
        error = { InitialsAvatar(symbol, size) },
        contentScale = ContentScale.Crop,
    )
    // The lightbox gets the same resolved image as the avatar, whether it came from the url or
    // from the TokenNames lookup.
    if (showLightbox) {
        LogoLightbox(
            url = image,
            symbol = symbol,
            onClose = { showLightbox = false },
        )
    }
}

/**
 * Full-screen lightbox: a dimmed backdrop with the logo large, the symbol and
 * a close button. Back press or a backdrop tap closes it; taps on the logo
 * itself are swallowed.
 */
@Composable
fun LogoLightbox(url: String, symbol: String, onClose: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog content fill the whole screen instead of the
    // platform's default dialog width. Back press reaches onDismissRequest and closes it.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The backdrop's click has no indication, so tapping outside the logo closes the lightbox
        // without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xE6050A12))                // backdrop dim 90%
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Large logo — full width minus 24dp each side, square, aspect-preserving.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(url)
                    .crossfade(true)
                    .build(),
                contentDescription = symbol,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},                          // swallow clicks on the logo
                    ),
                loading = {
                    Box(Modifier.size(240.dp).clip(RoundedCornerShape(16.dp)).background(RT.pit2),
                        contentAlignment = Alignment.Center) {
                        // Shown in a 240dp square placeholder while the image loads.
                        Text(symbol.uppercase(), color = RT.ashDim, style = mono(18, letterSpacing = 0.16f))
                    }
                },
                error = {
                    Box(Modifier.size(240.dp).clip(RoundedCornerShape(16.dp)).background(RT.pit2),
                        contentAlignment = Alignment.Center) {
                        // The same placeholder is used if the load fails, so the symbol stays
                        // visible.
                        Text(symbol.uppercase(), color = RT.ashDim, style = mono(18, letterSpacing = 0.16f))
                    }
                },
                contentScale = ContentScale.Fit,
            )

            // Close button top-right.
            Text(
                "✕",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 28.dp, end = 20.dp)
                    .size(48.dp)
                    .clickable(onClick = onClose)
                    .wrapContentSize(Alignment.Center),
                color = RT.ink,
                style = mono(18),
            )

            // Symbol caption below the logo.
            Text(
                "$${symbol.uppercase()}",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 40.dp),
                color = RT.ash,
                style = mono(11, letterSpacing = 0.12f),
            )
        }
    }
}

/**
 * Deterministic-initials avatar — the last fallback. A sum of the symbol's
 * characters seeds a hue so it stays stable per symbol.
 */
@Composable
fun InitialsAvatar(symbol: String, size: Int = 32) {
    // Example: "AB" has char codes 65 + 66 = 131, and 131 × 47 = 6157. Then 6157 % 360 = 37, so c1
    // uses hue 37 and c2 uses hue 65.
    val hue = ((symbol.fold(0) { acc, c -> acc + c.code } * 47) % 360).toFloat()
    val c1 = Color.hsl(hue, 0.42f, 0.34f)
    // The second stop is shifted 28 degrees in hue, wrapped at 360, and has lower lightness, so
    // the gradient darkens along its length.
    val c2 = Color.hsl((hue + 28f) % 360f, 0.46f, 0.18f)
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(c1, c2)), CircleShape)
            .border(BorderStroke(1.dp, RT.rail), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Shows at most the first two characters. Font size is size / 2.8, truncated, with a floor
        // of 8: size 32 gives 11, and size 16 gives 5, which is raised to 8.
        Text(
            symbol.take(2).uppercase(),
            color = Color(0xFF0B0508),
            style = mono((size / 2.8f).toInt().coerceAtLeast(8), FontWeight.Bold, letterSpacing = 0.02f),
        )
    }
}

/** The `RH` chain mark. Cyan tint, mono micro-caps. */
@Composable
fun RhChainMark(modifier: Modifier = Modifier) {
    // padding comes after the background and border, so it adds space between the outline and the
    // letters.
    Text(
        "RH",
        modifier = modifier
            .clip(Radius.sm)
            .background(RT.cyan.copy(alpha = 0.14f), Radius.sm)
            .border(BorderStroke(1.dp, RT.cyan.copy(alpha = 0.5f)), Radius.sm)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        color = RT.cyan,
        style = monoPx(7, FontWeight.Bold, letterSpacing = 0.10f),
    )
}
