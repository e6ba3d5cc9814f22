/*
 * Draws a row of cheese-percentage chips followed by a CUSTOM chip, using a shared ValueChip that
 * does the drawing, clipping and click handling for each chip. Tapping a preset sends a copy of
 * plan with the new cheesePct through onPlan. A long press on a preset, or any press on CUSTOM,
 * writes a PadTarget into padTarget instead of changing the plan.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.ui.theme.RT
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.monoPx

/** Cheese-percentage chips, followed by a CUSTOM chip that opens the pad. */
internal class TicketSheetChipRow(
    private val cheeses: List<Int>,
    private val plan: TicketPlan,
    private val onPlan: (TicketPlan) -> Unit,
    private val padTarget: MutableState<PadTarget?>,
) {
    @Composable
    fun RowScope.ChipRow() {
        // Labels come from Cheese.entries by position, so a preset with no matching entry gets an
        // empty label rather than failing.
        cheeses.forEachIndexed { i, v ->
            val label = Cheese.entries.getOrNull(i)?.label ?: ""
            // A preset is selected when plan.cheesePct equals its value. For example, with presets
            // 10, 25 and 50 and a plan at 25, only the second chip is highlighted.
            ValueChip(
                "+$v%", label, RT.gain,
                plan.cheesePct == v, true,
                Modifier.weight(1f),
                onClick = { onPlan(plan.copy(cheesePct = v)) },
                onLongClick = { padTarget.value = PadTarget("cheese", i) },
            )
        }
        // CUSTOM is selected exactly when no preset matches, and then it shows the actual
        // percentage. Its PadTarget carries a null index, unlike the indexed targets of the
        // presets.
        val custom = plan.cheesePct !in cheeses
        ValueChip(
            if (custom) "+${plan.cheesePct}%" else "···",
            "CUSTOM", RT.gain, custom, true,
            Modifier.weight(1f),
            onClick = { padTarget.value = PadTarget("cheese", null) },
            onLongClick = { padTarget.value = PadTarget("cheese", null) },
        )
    }
}

/** A preset chip: value over its label, tinted with [color] while selected; a long press opens the pad. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ValueChip(
    text: String,
    label: String,
    color: Color,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    // The minimum height keeps each chip at Space.hit. The clip comes before the background so
    // that the fill follows the rounded shape.
    Column(
        modifier
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(if (selected) color.copy(alpha = .12f) else Color(0x05FFFFFF))
            .border(1.dp, if (selected) color else RT.rail, shape)
            .combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = if (selected) color else RT.ink, maxLines = 1, style = monoPx(9, tracking = 0.04f))
        Text(label, color = RT.ashDim, maxLines = 1, style = monoPx(6.5, tracking = 0.1f))
    }
}
