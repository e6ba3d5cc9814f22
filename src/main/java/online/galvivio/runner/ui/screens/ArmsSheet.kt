package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.ui.components.NumPad
import online.galvivio.runner.ui.components.pullDownToDismiss
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono

/** The fill behind the sheet. */
val SheetFill = Color(0xFF0A1220)

/** The reason a draft would sell the moment it is saved: a level already
 *  on the wrong side of [price], a tail already above it, or a curfew that
 *  [heldMinutes] has already passed. Returns the red line to show, or null
 *  when none applies. Nothing is judged until [entry] and [price] are set. */
fun sellsNow(
    v: ArmValues,
    entry: Double,
    price: Double,
    peak: Double,
    heldMinutes: Int,
): String? {
    if (entry <= 0 || price <= 0) return null // nothing standing yet — nothing to cross
    // Checks run cheese, floor, tail, curfew, and the first hit is the only reason shown. For
    // example, entry 2.00 with cheese 50 gives a target of 3.00, so a price of 3.00 or more
    // already sells.
    v.cheesePct?.let { if ((1 + it / 100.0) * entry <= price) return "CHEESE IS BELOW THE PRICE" }
    // Entry 2.00 with floor 15 gives 1.70, so a price of 1.70 or less already sells. Equality
    // counts as crossed here and for cheese.
    v.floorPct?.let { if ((1 - it / 100.0) * entry >= price) return "FLOOR IS ABOVE THE PRICE" }
    // The tail is measured from the peak, not the entry, and is skipped while no peak is known.
    // Peak 4.00 with a 40% drop gives 2.40, so a price at or under 2.40 sells.
    v.tailKeep?.let { keep ->
        if (peak > 0 && peak * (1 - keep / 100.0) >= price) return "THE TAIL IS ABOVE THE PRICE"
    }
    // A curfew equal to the minutes already held counts as passed.
    v.curfewMin?.let { if (it <= heldMinutes) return "CURFEW HAS ALREADY PASSED" }
    return null
}

/**
 * THE ARMS, opened on one arm (`arm` set — only that arm's row and its
 * presets show) or on all of them (`arm` null — every row plus the receipt).
 *
 * Edits a DRAFT; SAVE hands the whole [ArmValues] up at once.
 */
@Composable
fun ArmsSheet(
    arm: Arm?,
    initial: ArmValues,
    entryUsd: Double?,
    /** The token's entry, live price and peak, as [sellsNow] judges them. */
    entry: Double,
    price: Double,
    peak: Double,
    heldMinutes: Int,
    tokenQty: Double?,
    openedAtMs: Long,
    tailFloor: String?,
    saving: Boolean,
    errorText: String?,
    onSave: (ArmValues) -> Unit,
    onAllArms: () -> Unit,
    onFold: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    /** Show the TAIL and FLOOR rows instead of [arm]'s alone. */
    withTail: Boolean = false,
    /** Open with the numpad up on [arm]. */
    padOpen: Boolean = false,
) {
    // Keyed on initial, so a new initial (such as the one that comes back after a save) replaces
    // the draft and drops any unsaved edits. dirty is measured against that same initial.
    val draft = remember(initial) { mutableStateOf(initial) }
    val dirty = draft.value != initial
    val sellsImmediately = sellsNow(draft.value, entry, price, peak, heldMinutes)
    val included = if (arm != null) {
        // With withTail, TAIL and FLOOR show whichever arm was opened, while the presets below
        // still follow arm.
        if (withTail) listOf(Arm.TAIL, Arm.FLOOR) else listOf(arm)
    } else Arm.entries.toList()
    // which individual arm's digits are being typed
    val numpadFor = remember { mutableStateOf(if (padOpen) arm else null) }
    // the last stepper she touched
    val lastTouched = remember { mutableStateOf(arm ?: Arm.CHEESE) }
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(SheetFill)
            .pullDownToDismiss(onDismiss)
            .padding(horizontal = 20.dp),
    ) {
        // drag handle
        Box(Modifier.fillMaxWidth().height(16.dp), contentAlignment = Alignment.Center) {
            Box(Modifier.width(36.dp).height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(RT.rail))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Text("THE ARMS", color = RT.ash, style = mono(9, spacing = .14f))
            if (arm != null) {
                Text(" · ${arm.label}", color = RT.ashDim, style = mono(9, spacing = .14f))
            }
            Spacer(Modifier.weight(1f))
            Text(if (arm != null) "ALL ARMS ›" else "FOLD ›",
                color = RT.cyan, style = mono(9, spacing = .14f),
                modifier = Modifier.heightIn(min = Space.hit).wrapContentHeight().clickable {
                    if (arm != null) onAllArms() else onFold()
                })
        }
        // The body scrolls when it needs more room than the sheet has.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            for (a in included) {
                // value comes from the draft and saved from initial. The row compares the two to
                // decide whether to show its "was" line.
                ArmRow(a, value = draft.value.of(a),
                    saved = initial.of(a), entryUsd = entryUsd, tokenQty = tokenQty,
                    openedAtMs = openedAtMs, heldMinutes = heldMinutes,
                    tailFloor = tailFloor, tailOn = draft.value.tailKeep != null,
                    onStep = {
                        lastTouched.value = a
                        draft.value = draft.value.with(a, it)
                    },
                    onNumber = {
                        lastTouched.value = a
                        numpadFor.value = a
                    })
            }
            // PRESETS — one tap sets the opened arm to a fixed level
            if (arm != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (p in presetsFor(arm)) {
                        // A null preset is highlighted when the arm is OFF.
                        val on = draft.value.of(arm) == p
                        Box(Modifier.weight(1f).height(44.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp,
                                    if (on) arm.tint else RT.rail,
                                    RoundedCornerShape(8.dp))
                                .clickable {
                                    lastTouched.value = arm
                                    draft.value = draft.value.with(arm, p)
                                },
                            contentAlignment = Alignment.Center) {
                            Text(presetLabel(arm, p),
                                color = if (on) arm.tint else RT.ash,
                                style = mono(11, spacing = .04f))
                        }
                    }
                }
            }
            if (arm == null) {
                Spacer(Modifier.height(10.dp))
                // The receipt appears only when all arms are open, and it reads the draft, not the
                // saved values.
                Receipt(draft.value, entryUsd, tokenQty, openedAtMs, heldMinutes, tailFloor)
            }
            if (errorText != null) {
                Text(errorText, color = RT.blood, style = mono(9),
                    modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(12.dp))
        }
        // A draft that would sell on saving names it on the button, in red.
        val blocked = sellsImmediately != null
        // A draft that sells now can still be saved. blocked changes only the colour and the
        // label, while dirty and saving decide whether the tap does anything.
        val canSave = dirty && !saving
        Box(Modifier.fillMaxWidth().height(52.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(when {
                    !canSave -> RT.pit2
                    blocked -> RT.blood   // label below names the reason
                    else -> RT.magenta
                })
                .clickable(enabled = canSave) { onSave(draft.value) },
            contentAlignment = Alignment.Center) {
            // Label precedence is saving first, then the sells-now warning, then the plain save
            // text.
            Text(if (saving) "SAVING…"
                else if (blocked) "SAVE · SELLS NOW"
                else if (arm == null) "SAVE THE ARMS"
                else "SAVE · ${arm.label} ${valueLabel(arm, draft.value.of(arm))}",
                color = if (canSave) Color(0xFF0B0508) else RT.ashDim,
                style = display(13, FontWeight.Bold), maxLines = 1)
        }
        // blocked is true only when sellsImmediately is non-null, so the assertion holds.
        if (blocked) Text(sellsImmediately!!,
            color = RT.blood, style = mono(9, spacing = .06f),
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
    }
    // The pad edits one arm at a time and writes into the draft, not the saved values. Cancelling
    // leaves the draft as it was.
    numpadFor.value?.let { target ->
        NumPad(
            subLabel(target),
            if (target == Arm.CURFEW) "MIN" else "%",
            draft.value.of(target)?.toString().orEmpty(),
            0,
            { n ->
                when {
                    // Zero is refused because OFF is reached through the stepper or the OFF
                    // preset. CHEESE and CURFEW have no upper bound.
                    n <= 0.0 -> "MORE THAN ZERO, OR SET IT OFF"
                    target == Arm.FLOOR && n >= 100.0 -> "A FLOOR IS UNDER 100%"
                    target == Arm.TAIL && n >= 100.0 -> "THE DROP IS UNDER 100%"
                    else -> null
                }
            },
            { n ->
                draft.value = draft.value.with(target, n.toInt())
                // The pad closes only on an accepted number. The number is truncated to a whole
                // unit, so 12.7 is stored as 12.
                numpadFor.value = null
            },
            { numpadFor.value = null },
        )
    }
}

// ── presets ───────────────────────────────────────────────────────────

/** The arm's preset levels, in draft units (null = OFF). */
private fun presetsFor(arm: Arm): List<Int?> = when (arm) {
    // CHEESE has no OFF preset, so a preset tap can only set it to a level, never turn it off.
    Arm.CHEESE -> listOf(25, 50, 75, 100)
    Arm.FLOOR -> listOf(null, 15, 30, 50)
    Arm.TAIL -> listOf(null, 40, 55, 70)
    Arm.CURFEW -> listOf(null, 15, 45, 120)
}

private fun presetLabel(arm: Arm, p: Int?): String = valueLabel(arm, p)

/** The number in the arm's own words: a signed or plain percent, or for
 *  CURFEW (stored in minutes) whole hours when it divides by 60 and
 *  minutes otherwise. */
fun valueLabel(arm: Arm, v: Int?): String = when {
    v == null -> "OFF"
    arm == Arm.CHEESE -> "+$v%"
    arm == Arm.FLOOR -> "−$v%"
    // For example, 120 shows "2H", while 45 and 90 show "45M" and "90M".
    arm == Arm.CURFEW -> if (v % 60 == 0) "${v / 60}H" else "${v}M"
    else -> "$v%"
}

/**
 * CURFEW steps by 15 minutes, and the percent arms step by 5 points.
 */
private fun stepFor(arm: Arm): Int = if (arm == Arm.CURFEW) 15 else 5

private fun subLabel(arm: Arm): String = when (arm) {
    Arm.CHEESE -> "CHEESE · TAKE PROFIT"
    Arm.FLOOR -> "FLOOR · STOP LOSS"
    Arm.TAIL -> "TAIL · TRAILING FLOOR"
    Arm.CURFEW -> "CURFEW · TIME STOP"
}

// ── the row ───────────────────────────────────────────────────────────

@Composable
private fun ArmRow(
    arm: Arm,
    value: Int?,
    saved: Int?,
    entryUsd: Double?,
    tokenQty: Double?,
    openedAtMs: Long,
    heldMinutes: Int,
    tailFloor: String?,
    tailOn: Boolean,
    onStep: (Int?) -> Unit,
    onNumber: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(subLabel(arm), color = RT.ashDim, style = mono(9, spacing = .14f))
            Text(consequence(arm, value, entryUsd, tokenQty, openedAtMs, heldMinutes, tailFloor, tailOn),
                style = mono(12, spacing = .02f).copy(lineHeight = 14.sp))
            // The "was" line appears only for an edited arm. TAIL and CURFEW have no level or
            // worth, so they show only the label.
            if (saved != value) {
                // The saved value, with its level and worth, beside the edit.
                Text(buildString {
                        append("was ${valueLabel(arm, saved)}")
                        levelUsd(arm, saved, entryUsd)?.let { append(" · ${Fmt.usd(it)}") }
                        worthUsd(arm, saved, entryUsd, tokenQty)?.let { append(" · ${Fmt.usd(it)}") }
                    },
                    color = RT.ashDim, style = mono(10, spacing = .02f))
            }
        }
        Stepper(arm, value, stepFor(arm), onStep, onNumber)
    }
}

@Composable
private fun Stepper(
    arm: Arm,
    value: Int?,
    step: Int,
    onStep: (Int?) -> Unit,
    onNumber: () -> Unit,
) {
    Row(Modifier.clip(RoundedCornerShape(8.dp))
            .border(1.dp, RT.rail, RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.CenterVertically) {
        StepCell("−") {
            // stepping below one step turns the arm OFF
            val next = (value ?: step) - step
            onStep(if (next < step) null else next)
        }
        // long-press the value to type it on the numpad
        Box(Modifier.width(68.dp).height(44.dp)
                .pointerInput(arm) { detectTapGestures(onLongPress = { onNumber() }) },
            contentAlignment = Alignment.Center) {
            Text(valueLabel(arm, value),
                // a set value wears the arm's own tint; OFF is quiet
                color = if (value == null) RT.ashDim else arm.tint,
                style = mono(13, FontWeight.SemiBold, .02f), maxLines = 1)
        }
        StepCell("+") {
            // From OFF the first tap sets one step (5% or 15 min). A typed off-grid value such as
            // 12 moves to 17 and stays off the grid.
            onStep((value ?: 0) + step)
        }
    }
}

@Composable
private fun StepCell(label: String, onClick: () -> Unit) {
    Box(Modifier.size(44.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(label, color = RT.ash, style = mono(15, spacing = 0f))
    }
}

// ── the consequence line ─────────────────────────────────────────────

private fun levelUsd(arm: Arm, v: Int?, entryUsd: Double?): Double? {
    // Only CHEESE and FLOOR have a dollar level. It is null when the arm is OFF or the entry is
    // unknown or not positive. For example, entry 2.00 with CHEESE 25 gives 2.50.
    if (v == null || entryUsd == null || entryUsd <= 0) return null
    return when (arm) {
        Arm.CHEESE -> entryUsd * (1 + v / 100.0)
        Arm.FLOOR -> entryUsd * (1 - v / 100.0)
        else -> null
    }
}

/**
 * Selling the whole quantity at the level: 1000 tokens at a 1.70 floor is worth 1700. It is null
 * when either the level or the quantity is unknown.
 */
private fun worthUsd(arm: Arm, v: Int?, entryUsd: Double?, tokenQty: Double?): Double? =
    levelUsd(arm, v, entryUsd)?.let { px -> tokenQty?.times(px) }

/** The wall-clock time (HH:mm, in the device's zone) at which a curfew of
 *  [mins] counted from [openedAtMs] runs out. */
private fun curfewEndsAt(openedAtMs: Long, mins: Int): String {
    // Multiplying by a Long keeps large minute counts from overflowing Int. Only hour and minute
    // are shown, so a curfew past midnight or beyond a day shows the clock time without the day.
    // Opened at 09:10 with 45 minutes gives "09:55".
    val t = Instant.ofEpochMilli(openedAtMs + mins * 60_000L).atZone(ZoneId.systemDefault())
    return "%02d:%02d".format(t.hour, t.minute)
}

/**
 * What an arm set to [value] does: CHEESE and FLOOR give their dollar level
 * and what selling everything there is worth; TAIL gives the fall it sells
 * after and, when known, the floor it stands at; CURFEW gives the time it
 * ends and the minutes left. OFF when [value] is null.
 */
@Composable
private fun consequence(
    arm: Arm,
    value: Int?,
    entryUsd: Double?,
    tokenQty: Double?,
    openedAtMs: Long,
    heldMinutes: Int,
    tailFloor: String?,
    tailOn: Boolean,
): AnnotatedString {
    val body = SpanStyle(color = RT.ash)
    val ink = SpanStyle(color = RT.ink)
    return buildAnnotatedString {
        // An OFF arm shows only "OFF", with no level or worth.
        if (value == null) { withStyle(body) { append("OFF") }; return@buildAnnotatedString }
        when (arm) {
            Arm.CHEESE, Arm.FLOOR -> {
                withStyle(SpanStyle(color = arm.tint)) {
                    append(levelUsd(arm, value, entryUsd)?.let { Fmt.usd(it) } ?: "—")
                }
                withStyle(body) { append(" · SELL ALL → ") }
                withStyle(ink) {
                    append(worthUsd(arm, value, entryUsd, tokenQty)?.let { Fmt.usd(it) } ?: "—")
                }
                // The note appears whenever the draft has a tail, whether or not a tail floor is
                // known yet.
                if (arm == Arm.FLOOR && tailOn)
                    withStyle(body) { append(" · under the tail") }
            }
            Arm.TAIL -> {
                withStyle(body) { append("sells after a $value% fall from the peak") }
                if (tailFloor != null) {
                    withStyle(body) { append(" · floor now ") }
                    withStyle(SpanStyle(color = RT.blood)) {
                        append(tailFloor)
                    }
                } else withStyle(body) {
                    append(" · arms at +6%")
                }
            }
            Arm.CURFEW -> {
                withStyle(body) { append("ends ") }
                withStyle(SpanStyle(color = RT.cyan)) {
                    append(curfewEndsAt(openedAtMs, value))
                }
                withStyle(body) {
                    // Minutes left, shown with a fixed ":00" and never below zero. A curfew of 120
                    // after 45 minutes held reads "75:00 left".
                    append(" · ${(value - heldMinutes).coerceAtLeast(0)}:00 left · sells what is left")
                }
            }
        }
    }
}

// ── the receipt ───────────────────────────────────────────────────────

/** Where each arm of [values] sits in dollars and time, and what selling
 *  at the floor would keep. */
@Composable
private fun Receipt(
    values: ArmValues,
    entryUsd: Double?,
    tokenQty: Double?,
    openedAtMs: Long,
    heldMinutes: Int,
    tailFloor: String?,
) {
    // The floor label mentions the tail only when the tail is set and its floor is known.
    val tail = values.tailKeep != null
    Column(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, RT.rail, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 3.dp)) {
        ReceiptRow("CHEESE SITS AT", levelUsd(Arm.CHEESE, values.cheesePct, entryUsd)
            ?.let { Fmt.usd(it) } ?: "OFF", RT.gain)
        ReceiptRow(
            if (tail && tailFloor != null) "FLOOR SITS AT · ON THE TAIL"
            else "FLOOR SITS AT",
            levelUsd(Arm.FLOOR, values.floorPct, entryUsd)?.let { Fmt.usd(it) } ?: "OFF",
            RT.blood)
        ReceiptRow("CURFEW ENDS AT", values.curfewMin?.let { curfewEndsAt(openedAtMs, it) } ?: "OFF",
            RT.cyan)
        // The worst case is the FLOOR's worth alone, ignoring the tail. It shows "—" rather than
        // OFF when the floor or the quantity is missing.
        ReceiptRow("YOU KEEP AT WORST",
            worthUsd(Arm.FLOOR, values.floorPct, entryUsd, tokenQty)
                ?.let { Fmt.usd(it) } ?: "—", RT.ink)
    }
}

@Composable
private fun ReceiptRow(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = RT.ash, style = mono(11, spacing = .04f),
            modifier = Modifier.weight(1f))
        // the value stays on one line
        Text(value, color = color, maxLines = 1, style = mono(11, spacing = .02f))
    }
}
