/*
 * Draws small Compose building blocks for choosing options and showing status, all styled from the
 * shared RT colors, Radius shapes, Space sizes and the displayPx/monoPx text styles. ChipRow keeps
 * no selection of its own: the caller passes in the current value and receives taps through
 * callbacks, then recomposes with the new selection. The custom chip holds the only local state, a
 * font size that shrinks across layout passes until its text fits. WatcherStrip, SectionHeader and
 * SummaryRow render only from their arguments.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.WatcherState
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * A row of equally weighted option chips.
 *
 * The chip equal to [selected] is tinted and bordered with [accent]; the others
 * are neutral. Each chip shows its [label], an optional small [detail] line and
 * an optional [sublabel] line in gain color. Tapping a chip calls [onSelect];
 * when [onTap] is non-null a long-press on a chip calls it.
 *
 * When [onCustom] is non-null a trailing dashed cyan chip is appended, filled
 * when [highlighted], showing [customText] (or "CUSTOM").
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T> ChipRow(
    options: List<T>,
    selected: T,
    accent: Color,
    modifier: Modifier = Modifier,
    label: (T) -> String,
    detail: (T) -> String? = { null },
    sublabel: (T) -> String? = { null },
    onCustom: (() -> Unit)? = null,
    highlighted: Boolean = false,
    customText: String? = null,
    onTap: ((T) -> Unit)? = null,
    onSelect: (T) -> Unit,
) {
    // Every chip, the optional custom one included, takes weight 1, so three options plus a custom
    // chip each get a quarter of the width left after the three 6.dp gaps.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Selection is tested by equality, so several options equal to selected all render as
        // selected, and if none match, no chip is tinted.
        options.forEach { option ->
            val isSelected = option == selected
            val chipShape = Radius.md
            // A selected chip is filled with the accent at 7% alpha; an unselected one gets a
            // faint 3% white wash.
            val containerColor = if (isSelected) accent.copy(alpha = 0.07f) else Color.White.copy(alpha = 0.03f)
            val borderColor = if (isSelected) accent else RT.rail
            // Clip comes before the click modifier so the press indication stays inside the
            // rounded shape, and padding comes after it so the padded area still responds to taps;
            // a null onLongClick leaves long-press unhandled when onTap is absent.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = Space.hit)
                    .clip(chipShape)
                    .background(containerColor, chipShape)
                    .border(BorderStroke(1.dp, borderColor), chipShape)
                    .combinedClickable(
                        onClick = { onSelect(option) },
                        onLongClick = if (onTap == null) null else ({ onTap(option) }),
                    )
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With maxLines 1 and the default overflow, a long label is cut off rather than
                // wrapped.
                Text(
                    text = label(option),
                    color = if (isSelected) accent else RT.ash,
                    style = displayPx(13, FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // The detail line is emitted only when the lambda returns non-null, and the
                // default lambda returns null for every option.
                detail(option)?.let { d ->
                    Text(
                        text = d,
                        color = if (isSelected) accent.copy(alpha = 0.75f) else RT.ashDim,
                        style = monoPx(7, tracking = 0.1f),
                        maxLines = 1,
                    )
                }
                // The sublabel stays in RT.gain whatever the selection, and its 2.dp spacer exists
                // only when the sublabel does.
                sublabel(option)?.let { sub ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = sub,
                        color = RT.gain,
                        style = monoPx(8, tracking = 0.06f),
                        maxLines = 1,
                    )
                }
            }
        }

        // The custom chip appears only when onCustom is set, and tapping it calls onCustom, never
        // onSelect, so the caller decides what choosing a custom value means.
        onCustom?.let { onCustomClick ->
            val custShape = Radius.md
            // Stroke takes pixel values, so the 1.dp width is converted with the current density.
            val strokeWidth = with(LocalDensity.current) { 1.dp.toPx() }
            // The dash pattern alternates 5.dp drawn and 4.dp skipped, both converted to pixels.
            val dash = with(LocalDensity.current) {
                PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))
            }
            val stroke = Stroke(width = strokeWidth, pathEffect = dash)
            val cornerPx = with(LocalDensity.current) { 9.dp.toPx() }
            // Dashed cyan border; filled when highlighted.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = Space.hit)
                    .clip(custShape)
                    .background(
                        if (highlighted) RT.cyan.copy(alpha = 0.07f) else Color.Transparent,
                        custShape,
                    )
                    .drawBehind {
                        // The rounded rectangle spans the whole chip bounds behind the content,
                        // using the dashed stroke and cornerPx corners computed above.
                        drawRoundRect(
                            color = RT.cyan,
                            cornerRadius = CornerRadius(cornerPx, cornerPx),
                            style = stroke,
                        )
                    }
                    .clickable(onClick = onCustomClick)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shrinks the font step by step until the text fits on one line.
                var fontSize by remember(customText) { mutableStateOf(12f) }
                // Each layout that reports visual overflow lowers fontSize by 0.5 and triggers
                // another pass, so a text that never fits goes 12, 11.5, 11 and so on, stopping at
                // 7 after ten steps. Because remember is keyed on customText, the size restarts at
                // 12 whenever the text changes.
                Text(
                    text = customText ?: "CUSTOM",
                    color = RT.cyan,
                    style = displayPx(fontSize, FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    onTextLayout = { r -> if (r.hasVisualOverflow && fontSize > 7f) fontSize -= 0.5f },
                )
                // The caption reads TAP while no custom value is set and CUSTOM once one is, so
                // the word CUSTOM moves down here when customText takes the main line.
                Text(
                    text = if (customText != null) "CUSTOM" else "TAP",
                    color = RT.ashDim,
                    style = monoPx(7, tracking = 0.14f),
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Status strip for the rule watcher: a live dot and open count when awake, a tappable dozing notice otherwise. */
@Composable
fun WatcherStrip(
    state: WatcherState,
    openCount: Int,
    modifier: Modifier = Modifier,
    onWake: () -> Unit = {},
) {
    // Only AWAKE counts as awake; every other WatcherState renders as dozing.
    val isAwake = state == WatcherState.AWAKE
    val strip = if (isAwake) RT.gain else RT.butter
    // The click is enabled only while dozing, so onWake cannot fire from an awake strip, and with
    // the default no-op onWake a dozing strip is tappable but does nothing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(strip.copy(alpha = 0.1f), Radius.sm)
            .border(BorderStroke(1.dp, strip.copy(alpha = if (isAwake) 0.3f else 0.34f)), Radius.sm)
            .clickable(enabled = !isAwake, onClick = onWake)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // openCount appears only in the awake branch; the dozing text ignores it.
        if (isAwake) {
            LiveDot(RT.gain, 6)
            Spacer(Modifier.width(7.dp))
            Text("THE WATCHER IS AWAKE · $openCount OPEN", color = strip, style = monoPx(9, tracking = 0.1f))
        } else {
            Text("😴", style = monoPx(10))
            Spacer(Modifier.width(7.dp))
            Text("THE WATCHER IS DOZING · RULES NOT FIRING", color = strip, style = monoPx(9, tracking = 0.1f))
        }
    }
}

/**
 * Section label: a small mono [kicker] over an optional large display [value].
 *
 * The kicker is drawn in [keyColor]; the value renders only when non-null.
 */
@Composable
fun SectionHeader(
    kicker: String,
    value: String? = null,
    modifier: Modifier = Modifier,
    keyColor: Color = RT.ashDim,
) {
    // The column sizes to its content unless the caller's modifier says otherwise.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Label(
            text = kicker,
            color = keyColor,
            size = 8,
            tracking = 0.18f,
        )
        // The 4.dp spacer sits inside the null check, so a header without a value leaves no
        // trailing gap.
        if (value != null) {
            Spacer(Modifier.height(4.dp))
            Value(
                text = value,
                size = 16,
            )
        }
    }
}

/**
 * A key/value row: the mono [key] at the leading edge, the display [value]
 * pushed to the trailing edge by a weighted spacer and drawn in [valueColor].
 */
@Composable
fun SummaryRow(
    key: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = RT.ink, color: Color = valueColor,
) {
    // Each row carries 7.dp of vertical padding, which spaces stacked rows without separate
    // spacers.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // No color is passed here, so the key uses Label's own default color rather than
        // valueColor.
        Label(
            text = key,
            size = 8,
            tracking = 0.12f,
        )
        // The weighted spacer takes all leftover width, which pushes the value to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        // The value is drawn in color, which defaults to valueColor, so passing color overrides
        // valueColor and passing only valueColor sets both.
        Text(
            text = value,
            color = color,
            style = displayPx(13, FontWeight.Bold),
        )
    }
}
