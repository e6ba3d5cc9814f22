package online.galvivio.runner.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.round
import kotlin.ranges.coerceAtLeast

/**
 * Type-system helpers: these produce the mono, display and body TextStyles.
 */
/** Scale factor from deck px to dp/sp. */
const val DECK_TO_DP = 1.39f

// Readability floors (sp) for display and mono text.
const val DISPLAY_MIN_SP = 11
const val MONO_MIN_SP = 9

/** Text alignment used by headline rows. */
val HeadlineAlign = TextAlign.Start

/** Convert a deck px value to a rounded, scaled size. */
private fun px(size: Number): Int =
    round(size.toFloat() * DECK_TO_DP).toInt()

/**
 * Deck px are scaled and rounded before the floor: monoPx(6) gives round(8.34) = 8, then raised to
 * 9sp.
 */
fun monoPx(
    size: Number, weight: FontWeight = FontWeight.Medium, tracking: Float = 0.10f,
    // Other spellings of tracking used at the call sites.
    letterSpacing: Float = tracking, letterSpacingEm: Float = letterSpacing, spacing: Float = letterSpacingEm,
    letter: Float = spacing, letterEm: Float = letter, ls: Float = letterEm, space: Float = ls,
): TextStyle =
    mono(px(size), weight, space)

fun Number.monoPx(weight: FontWeight = FontWeight.Medium, letterSpacing: Float = 0.10f) = monoPx(this, weight, letterSpacing)

fun displayPx(size: Number, weight: FontWeight = FontWeight.Bold): TextStyle =
    display(px(size), weight)

@JvmName("displayPxOf")
fun Number.displayPx(weight: FontWeight = FontWeight.Bold) = displayPx(this, weight)

fun bodyPx(size: Number, weight: FontWeight = FontWeight.Normal): TextStyle =
    body(px(size), weight)

/**
 * Scale a deck px value to dp.
 */
fun Number.deckDp() = (this.toFloat() * DECK_TO_DP).dp

@JvmName("deckDpOf")
fun deckDp(size: Number) = size.deckDp()

fun mono(
    size: Int, weight: FontWeight = FontWeight.Medium, tracking: Float = 0.10f,
    // Other spellings of tracking used at the call sites.
    letterSpacing: Float = tracking, letterSpacingEm: Float = letterSpacing, letterSpacingSp: Float = letterSpacingEm,
    spacing: Float = letterSpacingSp, letter: Float = spacing, track: Float = letter,
) = TextStyle(
    fontFamily = Fonts.mono,
    fontSize = size.coerceAtLeast(MONO_MIN_SP).sp,
    fontWeight = weight,
    letterSpacing = track.em,
    fontFeatureSettings = "tnum", // tabular numerals
)

/**
 * The 21 threshold tests the unfloored size, while font size and line height use the floor: size 8
 * gives 11sp text on 11.55sp lines.
 */
fun display(size: Int, weight: FontWeight = FontWeight.Bold) = TextStyle(
    fontFamily = Fonts.display,
    fontSize = size.coerceAtLeast(DISPLAY_MIN_SP).sp,
    fontWeight = weight,
    letterSpacing = (if (size >= 21) (-0.02f).em else 0.em),
    lineHeight = (size.coerceAtLeast(DISPLAY_MIN_SP) * 1.05f).sp,
    fontFeatureSettings = "tnum",
)

/**
 * No size floor here, unlike mono and display; line height is 1.5 times size, so 16 gives 24sp.
 */
fun body(size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = Fonts.body,
    fontSize = size.sp,
    fontWeight = weight,
    lineHeight = (size * 1.5f).sp,
)
