/*
 * Holds every argument of one TicketSheet call as private fields, so that Content can compose the
 * same sheet again later. Content passes the fields back in the order they were captured.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Re-invokes [TicketSheet] with the arguments it was first called with. */
internal class TicketContentLambda(
    private val plan: TicketPlan,
    private val fraction: Double,
    private val onPlan: (TicketPlan) -> Unit,
    private val isCustom: Boolean,
    private val onReset: () -> Unit,
    private val onOpenPad: () -> Unit,
    private val onClear: () -> Unit,
    private val low: Double?,
    private val mid: Double?,
    private val high: Double?,
    private val showCheese: Boolean,
    private val showButter: Boolean,
    private val showSugar: Boolean,
    private val title: String,
    private val onTop: () -> Unit,
    private val onMid: () -> Unit,
    private val onBottom: () -> Unit,
    private val modifier: Modifier,
    private val pending: Boolean?,
    private val expanded: Boolean,
    private val onDismiss: () -> Unit,
) {
    /**
     * The arguments are positional, so the field order must match the parameter order of
     * TicketSheet. If either side is reordered, values of the same type, such as low, mid and high
     * or the three show flags, are swapped without any error.
     */
    @Composable
    fun Content() = TicketSheet(
        plan, fraction, onPlan,
              isCustom, onReset,
              onOpenPad, onClear,
              low, mid, high,
              showCheese, showButter, showSugar,
              title, onTop, onMid, onBottom, modifier,
              pending,
        expanded,
        onDismiss,
    )
}
