package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.ui.components.NumPad
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono
import java.util.Locale

/** Sheet for topping up a position: pick an amount, preview the new avg and the arms. */
@Composable
fun TopUpSheet(
    symbol: String,
    stash: Double?,
    avgPrice: Double,
    solUsd: Double,
    qty: Double?,
    upPct: Int?,
    floorPct: Int?,
    feeSol: Double,
    reserveSol: Double,
    sending: Boolean,
    message: String?,
    onFeedTheStash: () -> Unit,
    onTopUp: (Double) -> Unit,
    onDismiss: () -> Unit,
    /** When set, amounts read in USD at this many dollars per SOL. */
    usdRate: Double? = null,
) {
    var selectedSol by remember { mutableStateOf<Double?>(null) }
    var showNumPad by remember { mutableStateOf(false) }
    // px() reads this flag, so every price drawn below, the arms rows included, follows the
    // sheet's unit. It is set on each recomposition, before any px() call in this pass.
    pxUsd = usdRate != null

    // The spendable ceiling: stash less fee and reserve. null until the stash is known.
    val maxSol = maxSpendable(stash, feeSol, reserveSol)
    // selectedSol always holds SOL, because the numpad converts USD input back before storing it.
    // The comparison with maxSol is therefore SOL to SOL. While the stash is unknown, nothing
    // counts as over.
    val overMax = selectedSol != null && maxSol != null && selectedSol!! > maxSol

    // The new avg after the buy: (qty × avg + spent) / (qty + spent / price),
    // the spend converted by usdRate when set. null while any input is missing
    // or not positive.
    val expected = remember(selectedSol, solUsd, avgPrice, qty, usdRate) {
        val sol = selectedSol
        // Each guard keeps the division below off zero and keeps a missing position from producing
        // a bogus average.
        if (sol == null || sol <= 0.0 || solUsd <= 0.0 || qty == null || qty <= 0.0 || avgPrice <= 0.0) {
            null
        } else {
            // For example, avg 100, qty 10, sol 0.5, usdRate 100 and solUsd 125 give added 50 and
            // (1000 + 50) / (10 + 0.4) ≈ 100.96.
            val added = if (usdRate != null) sol * usdRate else sol
            (avgPrice * qty + added) / (qty + added / solUsd)
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .background(RT.pit)
            .border(1.dp, RT.rail, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .padding(bottom = 16.dp),
    ) {
        // Grab rail + close.
        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), Alignment.Center) {
            Box(Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(RT.rail))
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("TOP UP $$symbol", color = RT.ink, style = display(15, FontWeight.Bold))
            Spacer(Modifier.weight(1f))
            Text(
                "‹",
                Modifier.heightIn(min = Space.hit).wrapContentHeight().clickable(onClick = onDismiss),
                color = RT.cyan,
                style = mono(12, spacing = 0.1f),
            )
        }

        // Amount chips: three presets, MAX and CUSTOM.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Presets are in SOL whatever the display unit. A preset is tappable only when it fits
            // under maxSol, and never while the stash is unknown.
            listOf(0.05, 0.10, 0.25).forEach { sol ->
                val afford = maxSol != null && sol <= maxSol
                AmountChip(
                    primary = usdRate?.let { Fmt.usd(it * sol) } ?: Fmt.sol(sol),
                    selected = selectedSol == sol,
                    afford = afford,
                    // Long-press opens the numpad to fine-tune the preset.
                    onLongPress = { showNumPad = true },
                    secondary = if (usdRate != null) "${Fmt.sol(sol)} SOL" else "SOL",
                ) { selectedSol = sol }
            }
            // MAX is recognised by exact equality. If the fee, reserve or stash later moves
            // maxSol, the stored amount stops matching and shows under CUSTOM instead.
            val maxSelected = maxSol != null && selectedSol == maxSol
            // MAX is the whole spendable stash; disabled until the stash is
            // known. The second line is that budget in the sheet's unit.
            AmountChip(
                "MAX", maxSelected, afford = maxSol != null, onLongPress = { showNumPad = true },
                secondary = maxSol?.let { usdRate?.let { r -> Fmt.usd(r * it) } ?: "${Fmt.sol(it)} SOL" } ?: "",
            ) { selectedSol = maxSol }
            // CUSTOM: highlighted when the selection is none of the presets or MAX.
            val customOn = selectedSol != null && selectedSol !in listOf(0.05, 0.10, 0.25) && selectedSol != maxSol
            // afford is true here, so CUSTOM always opens the numpad, even before the stash is
            // known.
            AmountChip(
                // Echo the armed amount back in the numpad's unit.
                primary = if (customOn) usdRate?.let { Fmt.usd(selectedSol!! * it) } ?: Fmt.sol(selectedSol!!) else "CUSTOM",
                selected = customOn, afford = true,
                onLongPress = { showNumPad = true },
                secondary = if (customOn) "${Fmt.sol(selectedSol!!)} SOL" else "",
            ) { showNumPad = true }
        }

        // The numpad opens from a chip tap or long-press.
        if (showNumPad) {
            NumPad(
                title = if (usdRate != null) "TOP UP · USD" else "TOP UP · SOL",
                unit = if (usdRate != null) "USD" else "SOL",
                initialDisplay = selectedSol?.let { if (usdRate != null) "%.2f".format(Locale.ROOT, it * usdRate) else Fmt.sol(it) } ?: "",
                decimals = if (usdRate != null) 2 else 4,
                validate = { input ->
                    // The pad reads input in the unit on screen; the budget stays SOL.
                    val sol = if (usdRate != null) input / usdRate else input
                    when {
                        // Checks run in order: non-positive first, then the $1 floor (USD mode
                        // only), then the SOL budget. For example, 30 USD at rate 150 is 0.2 SOL,
                        // checked against maxSol. With no known stash there is no upper bound.
                        input <= 0 -> "MORE THAN ZERO"
                        usdRate != null && input < 1.0 -> "MINIMUM $1"
                        maxSol != null && sol > maxSol -> "ABOVE MAX ${usdRate?.let { r -> Fmt.usd(maxSol * r) } ?: Fmt.sol(maxSol)} · FEED THE STASH"
                        else -> null
                    }
                },
                onConfirm = { input -> selectedSol = if (usdRate != null) input / usdRate else input; showNumPad = false },
                onDismiss = { showNumPad = false },
            )
        }

        // The stash line: what the wallet holds and what it can spend once fee
        // and reserve are clear, in the sheet's unit.
        Text(
            when {
                // Handled first so the later branches can use stash as non-null.
                stash == null -> "STASH —"
                maxSol == null || maxSol <= 0.0 ->
                    "STASH ${usdRate?.let { Fmt.usd(stash * it) } ?: "${Fmt.sol(stash)} SOL"} · NOTHING SPENDABLE"
                else ->
                    "STASH ${usdRate?.let { Fmt.usd(stash * it) } ?: "${Fmt.sol(stash)} SOL"} · MAX ${usdRate?.let { Fmt.usd(maxSol * it) } ?: "${Fmt.sol(maxSol)} SOL"} AFTER FEE AND RESERVE"
            },
            Modifier.padding(horizontal = 20.dp).padding(top = 6.dp),
            color = if (overMax) RT.blood else RT.ashDim,
            style = mono(8, spacing = 0.06f),
        )

        // Nothing spendable: say so and let the stash be fed right here.
        if (maxSol == null || maxSol <= 0.0) {
            // Shown both when the stash is unknown and when fee plus reserve use up all of it.
            Spacer(Modifier.height(8.dp))
            Box(Modifier.padding(horizontal = 20.dp)) {
            Box(
                Modifier.fillMaxWidth().heightIn(min = Space.hit)
                    .clip(RoundedCornerShape(9.dp)).border(1.dp, RT.butter, RoundedCornerShape(9.dp))
                    .clickable(onClick = onFeedTheStash).padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text("FEED THE STASH", color = RT.butter, style = display(12, FontWeight.Bold)) }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Entry avg now and, once an amount is picked, after the top-up.
        Column(Modifier.padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text("ENTRY · AVG", Modifier.weight(1f), color = RT.ash, style = mono(9, spacing = 0.14f))
                Text(
                    if (expected != null) "${px(avgPrice)} → ${px(expected)}" else px(avgPrice),
                    color = RT.ink, maxLines = 1, style = mono(9, spacing = 0.04f),
                )
            }
        }
        // One card for both arms.
        if (expected != null) {
            Spacer(Modifier.height(10.dp))
            ArmsAfter(avgPrice, expected, upPct, floorPct, solUsd)
        }
        if (message != null) {
            Text(message, Modifier.padding(horizontal = 20.dp).padding(top = 8.dp), color = RT.blood, style = mono(9))
        }

        Spacer(Modifier.height(14.dp))
        Column(Modifier.padding(horizontal = 20.dp)) {
            // A null maxSol counts as 0, so sending stays off until the stash is known and leaves
            // something spendable.
            val canSend = selectedSol != null && !overMax && !sending &&
                (if (maxSol != null) maxSol else 0.0) > 0
            val shape = RoundedCornerShape(9.dp)
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Space.hit)
                    .clip(shape)
                    .background(if (canSend) RT.magenta else RT.pit2)
                    .clickable(enabled = canSend) { selectedSol?.let { onTopUp(it) } }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    when {
                        // Label priority: an in-flight send wins, then the over-budget warning,
                        // then the empty pick.
                        sending -> "SENDING…"
                        overMax -> "MORE THAN YOU HAVE"
                        selectedSol == null -> "PICK AN AMOUNT"
                        // The button reads what will leave, in the sheet's unit.
                        else -> "TOP UP " + (usdRate?.let { Fmt.usd(selectedSol!! * it) } ?: "${Fmt.sol(selectedSol!!)} SOL")
                    },
                    color = if (canSend) Color(0xFF0B0508) else RT.ashDim,
                    style = display(13, FontWeight.Bold),
                )
            }
            Text(
                "SLIP MAX 25% · OUR FEE NONE ON A TOP UP",
                Modifier.fillMaxWidth().padding(top = 6.dp),
                color = RT.ashDim,
                textAlign = TextAlign.Center,
                style = mono(8, spacing = 0.06f),
            )
        }
    }
}

/**
 * The largest top-up the wallet can cover: stash minus fee minus reserve,
 * never below zero. null when the stash is unknown.
 */
fun maxSpendable(stashSol: Double?, feeSol: Double, reserveSol: Double): Double? =
    stashSol?.let { (it - feeSol - reserveSol).coerceAtLeast(0.0) }

/**
 * Before/after card for the take-profit and floor arms. An arm whose percentage is null is left
 * out.
 */
@Composable
private fun ArmsAfter(
    avgPrice: Double,
    newAvg: Double,
    upPct: Int?,
    floorPct: Int?,
    solUsd: Double,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x0AFFFFFF))
            .border(1.dp, RT.rail, RoundedCornerShape(10.dp))
            .padding(horizontal = 11.dp, vertical = 9.dp),
    ) {
        Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.Bottom) {
            Text("ARMS", color = RT.ash, style = mono(9, spacing = 0.14f))
            Text(" · FROM THE NEW AVG", color = RT.ashDim, style = mono(9, spacing = 0.14f))
        }
        // Arms sit at avg×(1+pct) up and avg×(1−pct) floor, so they move with the avg.
        upPct?.let { ArmMoveRow("CHEESE", avgPrice * (1 + it / 100.0), newAvg * (1 + it / 100.0), solUsd, up = true) }
        // For example, floorPct 20 with avg 100 moving to 110 moves the floor from 80 to 88.
        floorPct?.let { ArmMoveRow("FLOOR", avgPrice * (1 - it / 100.0), newAvg * (1 - it / 100.0), solUsd, up = false) }
    }
}

/**
 * `to` is compared with solUsd: an up arm at or below it, or a floor at or above it, counts as
 * already out. Equality counts as out on both sides.
 */
@Composable
private fun ArmMoveRow(label: String, from: Double, to: Double, solUsd: Double, up: Boolean) {
    // An arm already on the wrong side of the current price fires on the next quote.
    val alreadyOut = if (up) to <= solUsd else to >= solUsd
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.weight(1f), color = RT.ash, style = mono(9, spacing = 0.08f))
        Text(
            "${px(from)} → ${px(to)}",
            color = if (alreadyOut) RT.blood else RT.ink,
            maxLines = 1,
            style = mono(9, spacing = 0.02f),
        )
    }
    if (alreadyOut) {
        Text("· SELLS AS SOON AS IT ARMS", color = RT.blood, style = mono(8, spacing = 0.06f))
    }
}

/**
 * One equal-width cell in the chip row. Taps act only when afford is true. Long-press always
 * reaches onLongPress, so an unaffordable chip can still open the numpad.
 */
@Composable
private fun RowScope.AmountChip(
    primary: String,
    selected: Boolean,
    afford: Boolean,
    onLongPress: () -> Unit,
    secondary: String = "",
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // The tap block outlives recompositions with the same afford, so it reads the latest onClick:
    // MAX then stores the current maximum.
    val click by rememberUpdatedState(onClick)
    Box(
        Modifier
            .weight(1f)
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(if (selected) RT.butter.copy(alpha = 0.12f) else Color(0x05FFFFFF))
            .border(1.dp, if (selected) RT.butter else RT.rail, shape)
            .pointerInput(afford) {
                // Keyed on afford so the gesture block restarts with the current value. Without
                // the key, a chip enabled later would keep ignoring taps.
                detectTapGestures(onLongPress = { onLongPress() }) { if (afford) click() }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // One line each, so the cell keeps its shape.
            Text(
                primary,
                color = if (!afford) RT.ashDim else if (selected) RT.butter else RT.ash,
                maxLines = 1,
                style = mono(11, FontWeight.SemiBold, spacing = 0.02f),
            )
            // Blank secondaries are dropped, so the chip holds a single line.
            if (secondary.isNotBlank()) {
                Text(secondary, color = RT.ashDim, maxLines = 1, style = mono(8, spacing = 0.08f))
            }
        }
    }
}

// Prices render in USD while the sheet runs on a USD rate; set by TopUpSheet.
private var pxUsd: Boolean = false
/**
 * USD through Fmt.usd, otherwise the price formatter, decided by the flag TopUpSheet last set.
 */
private fun px(v: Double): String = if (pxUsd) Fmt.usd(v) else Fmt.price(v)
