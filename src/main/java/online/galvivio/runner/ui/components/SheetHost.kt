/*
 * Draws a translucent scrim over the parent box and a bottom-aligned panel, and calls the caller's
 * onDismiss when the scrim is tapped or the panel is dragged down far enough. The panel's drag
 * offset sits in remembered float state that the drag handler writes and the offset lambda reads
 * at layout, so moving it does not recompose the content. A separate modifier applies the same
 * downward-distance test to any element without moving it.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Distance in dp a downward drag must reach before release dismisses; the panel and the modifier
 * both convert it to pixels with the current density.
 */
private const val DISMISS_DP = 72

/**
 * Overlay sheet over a BoxScope.
 * - Tap scrim -> dismiss
 * - Drag panel down -> dismiss (threshold)
 * - Upward drag is blocked
 */
@Composable
fun BoxScope.SheetHost(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // Current downward offset of the panel in pixels, kept at zero or above.
    val dragY = remember { mutableFloatStateOf(0f) }
    // For example, at density 2.0 the 72 dp threshold becomes 144 px.
    val dismissThresholdPx = with(LocalDensity.current) { DISMISS_DP.dp.toPx() }

    // Scrim
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(Color(0x66000000))
            .pointerInput(Unit) {
                detectTapGestures(onTap = { onDismiss() })
            }
    )

    // Panel
    val pan = remember<suspend PointerInputScope.() -> Unit>(dismissThresholdPx, onDismiss) {
        {
            detectVerticalDragGestures(
                onDragEnd = {
                    if (dragY.floatValue >= dismissThresholdPx) {
                        // A release at or past the threshold dismisses and leaves the offset where
                        // it is; a shorter drag snaps back to zero.
                        onDismiss()
                    } else {
                        dragY.floatValue = 0f
                    }
                },
                onDragCancel = {
                    dragY.floatValue = 0f
                },
                onVerticalDrag = { change, dragAmount ->
                    val new = dragY.floatValue + dragAmount
                    if (new >= 0f || dragY.floatValue > 0f) {
                        // Upward movement is accepted only while the panel is already pulled down,
                        // so dragging up from rest changes nothing; for example, offset 10 with
                        // dragAmount -30 gives -20, which is clamped to 0.
                        dragY.floatValue = new.coerceAtLeast(0f)
                        // Consuming the change stops ancestors from also handling this drag.
                        change.consume()
                    }
                }
            )
        }
    }

    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .offset { IntOffset(0, dragY.floatValue.coerceAtLeast(0f).roundToInt()) }
            .pointerInput(Unit, block = pan)
    ) { content() }
}

/** Pull-down anywhere on the modifier target triggers onDismiss. */
fun Modifier.pullDownToDismiss(onDismiss: () -> Unit): Modifier =
    this.then(
        Modifier.pointerInput(onDismiss) {
            // acc is reset at each drag start and never drops below zero, so upward motion only
            // cancels earlier downward travel.
            var acc = 0f
            val threshold = DISMISS_DP.dp.toPx()
            detectVerticalDragGestures(
                onDragStart = { acc = 0f },
                onDragEnd = { if (acc >= threshold) onDismiss() },
                onDragCancel = { acc = 0f },
                onVerticalDrag = { _, d -> acc = (acc + d).coerceAtLeast(0f) }
            )
        }
    )
