package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.ui.theme.RT

/** Cheese-percentage chips, followed by a CUSTOM chip that opens the pad. */
internal class TicketSheetChipRow(
    private val cheeses: List<Int>,
    private val plan: TicketPlan,
    private val onPlan: (TicketPlan) -> Unit,
    private val padTarget: MutableState<PadTarget?>,
) {
    @Composable
    fun RowScope.ChipRow() {
        // Chip i takes its label from the i-th Cheese entry. If there are more values than
        // entries, the label is empty.
        cheeses.forEachIndexed { i, v ->
            val label = Cheese.entries.getOrNull(i)?.label ?: ""
            ValueChip(
                "+$v%", label, RT.gain,
                plan.cheesePct == v, true,
                Modifier.weight(1f),
                onClick = { onPlan(plan.copy(cheesePct = v)) },
                onLongClick = { padTarget.value = PadTarget("cheese", i) },
            )
        }
        // A percentage matching no preset selects the CUSTOM chip and shows that value. Otherwise
        // it shows the placeholder.
        val custom = plan.cheesePct !in cheeses
        // Both taps target the pad with no index, unlike preset long-presses, which pass their
        // index.
        ValueChip(
            if (custom) "+${plan.cheesePct}%" else "···",
            "CUSTOM", RT.gain, custom, true,
            Modifier.weight(1f),
            onClick = { padTarget.value = PadTarget("cheese", null) },
            onLongClick = { padTarget.value = PadTarget("cheese", null) },
        )
    }
}
