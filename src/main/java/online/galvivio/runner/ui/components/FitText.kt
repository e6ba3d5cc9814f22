package online.galvivio.runner.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

/**
 * Single-line text that **shrinks to fit its container**.
 *
 * Measures the container width and steps the font size down — in 1 sp increments, from the
 * style's nominal size down to [minSp] — until the text fits on one line. It always renders
 * `maxLines = 1`; only text that is still too wide at [minSp] gets ellipsized.
 *
 * [minSp] is the readability floor; if text is still too wide there, the caller's
 * [onOverflowAtFloor] is invoked.
 */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    minSp: Float = 9f,
    onOverflowAtFloor: (() -> Unit)? = null,
) = FitText(AnnotatedString(text), style, modifier, color, minSp, onOverflowAtFloor)

/** [AnnotatedString] overload — for labels that carry `SpanStyle`s (multi-colour emphasis). */
@Composable
fun FitText(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    minSp: Float = 9f,
    onOverflowAtFloor: (() -> Unit)? = null,
) {
    // Em or unspecified sizes start from 12 sp.
    val nominal = if (style.fontSize.isSp) style.fontSize.value else 12f
    // Pin the line height to the style's nominal size so shrinking the glyphs does not
    // change the leading.
    val pinnedLineHeight = if (style.lineHeight.isSp) style.lineHeight else (nominal * 1.25f).sp
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val maxWidth = constraints.maxWidth
        val (size, overflowedAtFloor) = remember(text, nominal, maxWidth, style) {
            var size = nominal
            var over = false
            // Unbounded width cannot overflow, so the nominal size is kept without measuring.
            if (maxWidth != Constraints.Infinity) {
                while (true) {
                    val fits = !measurer.measure(
                        text = text,
                        style = style.copy(fontSize = size.sp),
                        softWrap = false,
                        maxLines = 1,
                        constraints = Constraints(maxWidth = maxWidth),
                    ).hasVisualOverflow
                    if (fits) break
                    // Also covers a nominal size already at or below minSp: the size never grows,
                    // and it is reported as overflow.
                    if (size <= minSp) { over = true; break }
                    // Steps of 1 sp clamped to minSp, so 14 sp with a floor of 9 tries 14, 13, …,
                    // 9 and then stops.
                    size = (size - 1f).coerceAtLeast(minSp)
                }
            }
            size to over
        }
        if (overflowedAtFloor && onOverflowAtFloor != null) {
            // Keyed on text and width, so the callback runs once per such pair, not on every
            // recomposition.
            LaunchedEffect(text, maxWidth) { onOverflowAtFloor() }
        }
        Text(
            text = text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = style.copy(fontSize = size.sp, lineHeight = pinnedLineHeight),
            color = color,
        )
    }
}
