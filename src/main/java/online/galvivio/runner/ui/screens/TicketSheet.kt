package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.TicketPrefs
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.NumPad
import online.galvivio.runner.ui.components.SummaryRow
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.mono
import java.util.Locale

/**
 * The ticket as a bottom sheet under the chart: the cheese and floor chips and SEND IT. In
 * [sizeMode] it also sizes the stack and shows the sums and the arms. The stack is in the plan's
 * unit; [multiplier] is USD per unit, and [minUsd]/[maxUsd] bound the stack in USD.
 * A long press on a chip opens the pad to rewrite that preset; CUSTOM sets the plan only.
 */
@Composable
fun TicketSheet(
    plan: TicketPlan,
    multiplier: Double,
    onPlan: (TicketPlan) -> Unit,
    sizeMode: Boolean,
    onSize: () -> Unit,
    onChart: () -> Unit,
    onClose: () -> Unit,
    priceUsd: Double?,
    minUsd: Double?,
    maxUsd: Double?,
    offClock: Boolean,
    sending: Boolean,
    armed: Boolean,
    note: String?,
    onEdit: () -> Unit,
    onAdjust: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier,
    granted: Boolean?,
    locked: Boolean,
    onDismiss: () -> Unit,
) {
    // A USD stack converts at exactly 1, so the USD presets apply then and the SOL ones otherwise.
    val usdUnit = multiplier == 1.0
    var refreshTick by remember { mutableStateOf(0) }
    val stacks = remember(usdUnit, refreshTick) { TicketPrefs.stacks(usdUnit) }
    val cheeses = remember(refreshTick) { TicketPrefs.cheesePcts() }
    // Floors are stored negative; the plan holds the drop as a positive percent.
    val floors = remember(refreshTick) { TicketPrefs.floorPcts().map { abs(it) } }
    val padTarget = remember { mutableStateOf<PadTarget?>(null) }
    val stackUsd = plan.stackSol * multiplier
    val belowMin = minUsd != null && stackUsd < minUsd
    val aboveMax = maxUsd != null && stackUsd > maxUsd

    Column(
        modifier.fillMaxWidth()
            .background(SheetFill, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Label("THE TICKET", size = 8, letterSpacing = 0.2f)
            Spacer(Modifier.weight(1f))
            Text(if (sizeMode) "‹ CHART" else "SIZE · ${Fmt.usd(stackUsd)}", color = RT.butter,
                style = mono(10, letterSpacing = 0.1f),
                modifier = Modifier.clickable { if (sizeMode) onChart() else onSize() })
            Spacer(Modifier.width(14.dp))
            Text("✕", color = RT.ash, style = mono(12),
                modifier = Modifier.clickable { onClose(); if (!sizeMode) onDismiss() })
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (sizeMode) {
                Spacer(Modifier.height(8.dp))
                Label("YOUR STACK", size = 8, letterSpacing = 0.2f)
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    stacks.forEachIndexed { i, v ->
                        ValueChip(Fmt.usd(v * multiplier), if (usdUnit) "USD" else "${Fmt.sol(v)} SOL", RT.butter,
                            plan.stackSol == v, !locked, Modifier.weight(1f),
                            onClick = { onPlan(plan.copy(stackSol = v)) },
                            onLongClick = { padTarget.value = PadTarget("stack", i) })
                    }
                    val custom = plan.stackSol !in stacks
                    ValueChip(if (custom) Fmt.usd(stackUsd) else "···", "CUSTOM", RT.butter, custom, !locked,
                        Modifier.weight(1f),
                        onClick = { padTarget.value = PadTarget("stack", null) },
                        onLongClick = { padTarget.value = PadTarget("stack", null) })
                }
            }
            Spacer(Modifier.height(8.dp))
            Label("THE CHEESE", size = 8, letterSpacing = 0.2f)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                with(TicketSheetChipRow(cheeses, plan, onPlan, padTarget)) { ChipRow() }
            }
            Spacer(Modifier.height(8.dp))
            Label("THE FLOOR", size = 8, letterSpacing = 0.2f)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ValueChip("OFF", Floor.OFF.label, RT.blood, plan.floorPct == null, !locked, Modifier.weight(1f),
                    onClick = { onPlan(plan.copy(floorPct = null)) }, onLongClick = {})
                floors.forEachIndexed { i, d ->
                    ValueChip("−$d%", Floor.entries.getOrNull(i + 1)?.label ?: "", RT.blood, plan.floorPct == d, !locked,
                        Modifier.weight(1f),
                        onClick = { onPlan(plan.copy(floorPct = d)) },
                        onLongClick = { padTarget.value = PadTarget("floor", i) })
                }
                val custom = plan.floorPct != null && plan.floorPct !in floors
                ValueChip(if (custom) "−${plan.floorPct}%" else "···", "CUSTOM", RT.blood, custom, !locked,
                    Modifier.weight(1f),
                    onClick = { padTarget.value = PadTarget("floor", null) },
                    onLongClick = { padTarget.value = PadTarget("floor", null) })
            }
            if (sizeMode) {
                Spacer(Modifier.height(8.dp))
                SummaryRow("YOU SEND", Fmt.usd(stackUsd))
                SummaryRow("CHEESE SITS AT", priceUsd?.let { Fmt.price(it * (1 + plan.cheesePct / 100.0)) } ?: "—",
                    valueColor = RT.gain)
                SummaryRow("IF IT CHEESES", "+" + Fmt.usd(stackUsd * plan.cheesePct / 100.0), valueColor = RT.gain)
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (armed) "ARMS SET" else "NO ARMS YET", color = if (armed) RT.cyan else RT.ashDim,
                        style = mono(9, letterSpacing = 0.14f), modifier = Modifier.weight(1f))
                    Text("EDIT", color = RT.ash, style = mono(9, letterSpacing = 0.14f),
                        modifier = Modifier.clickable(onClick = onEdit))
                    Spacer(Modifier.width(14.dp))
                    Text("ADJUST", color = RT.ash, style = mono(9, letterSpacing = 0.14f),
                        modifier = Modifier.clickable(onClick = onAdjust))
                }
            }
            note?.let { Text(it, color = RT.ashDim, style = mono(9, letterSpacing = 0.06f), modifier = Modifier.padding(top = 6.dp)) }
            if (granted == false) {
                Text("SENDING ISN'T GRANTED ON THIS WALLET YET", color = RT.blood,
                    style = mono(9, letterSpacing = 0.08f), modifier = Modifier.padding(top = 6.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        val label = when {
            sending -> "SENDING…"
            locked -> "LOCKED"
            belowMin -> "MIN ${Fmt.usd(minUsd)}"
            aboveMax -> "MAX ${Fmt.usd(maxUsd)}"
            else -> (if (offClock) "GRAB IT ANYWAY — " else "SEND IT — ") + Fmt.usd(stackUsd)
        }
        MagentaWide(label, onSend, active = !sending && !locked && !belowMin && !aboveMax && granted != false)
    }

    padTarget.value?.let { target ->
        val slot = target.slot
        val done = { padTarget.value = null; refreshTick += 1 }
        when (target.kind) {
            "stack" -> NumPad(
                "YOUR STACK · USD", "USD", "%.2f".format(Locale.ROOT, stackUsd), 2,
                { n ->
                    when {
                        n <= 0.0 -> "MORE THAN ZERO"
                        minUsd != null && n < minUsd -> "MINIMUM ${Fmt.usd(minUsd)}"
                        maxUsd != null && n > maxUsd -> "MAXIMUM ${Fmt.usd(maxUsd)}"
                        else -> null
                    }
                },
                { n ->
                    val v = n / multiplier
                    if (slot != null) TicketPrefs.setStack(usdUnit, slot, v)
                    onPlan(plan.copy(stackSol = v))
                    done()
                },
                { padTarget.value = null },
            )
            "cheese" -> NumPad(
                "CHEESE · TAKE PROFIT", "%", plan.cheesePct.toString(), 0,
                { n -> if (n < 1.0) "MORE THAN ZERO" else null },
                { n ->
                    val v = n.toInt().coerceAtMost(10000)
                    if (slot != null) TicketPrefs.setCheese(slot, v)
                    onPlan(plan.copy(cheesePct = v))
                    done()
                },
                { padTarget.value = null },
            )
            else -> NumPad(
                "FLOOR · STOP LOSS", "%", plan.floorPct?.toString().orEmpty(), 0,
                { n -> if (n < 1.0) "MORE THAN ZERO, OR SET IT OFF" else if (n >= 100.0) "A FLOOR IS UNDER 100%" else null },
                { n ->
                    val v = n.toInt()
                    if (slot != null) TicketPrefs.setFloor(slot, v)
                    onPlan(plan.copy(floorPct = v))
                    done()
                },
                { padTarget.value = null },
            )
        }
    }
}
