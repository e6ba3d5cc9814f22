/*
 * Builds the ticket screen, where a stack, a cheese target and a floor are chosen for one runner
 * and passed out through onSend. TicketScreen seeds its state in a fixed order: caller defaults
 * first, then the last saved ticket, then the TicketPrefs presets. It keeps every choice in
 * remembered Compose state, while effects fetch the chain's USD rate and count the runner's clock
 * down. The stack is held in USD on Robinhood and in native units otherwise, and is converted
 * through that rate wherever it is shown or typed. Tapping a chip opens PresetEditor, which writes
 * TicketPrefs and bumps refreshTick so the chips re-read their presets; PctField is the free-entry
 * row for custom percentages.
 */
package online.galvivio.runner.ui.screens

import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.LastTicket
import online.galvivio.runner.data.Runner
import online.galvivio.runner.data.TicketPrefs
import online.galvivio.runner.data.ticketCheeses
import online.galvivio.runner.net.OfferMapper
import online.galvivio.runner.ui.components.ChipRow
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.SummaryRow
import online.galvivio.runner.ui.components.Surface
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.theme.Fonts
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.Arrangement

private val STACKS_SOL = listOf(0.2, 0.5, 1.0)
/**
 * Captions are looked up by exact Double key, so a stack value that is not one of these keys gets
 * no caption.
 */
private val STACK_CAPTIONS_SOL = mapOf(0.2 to "TOE DIP", 0.5 to "COMMITTED", 1.0 to "FULL DEGEN")
private val STACKS_USD = listOf(1.0, 5.0, 10.0)
private val STACK_CAPTIONS_USD = mapOf(1.0 to "TOE DIP", 5.0 to "COMMITTED", 10.0 to "FULL DEGEN")
/**
 * The floor for a custom stack, in USD; on SOL it is turned into native units through the SOL
 * rate.
 */
private const val CUSTOM_MIN_USD = 1.0

// The ticket: pick a stack, a cheese target and an optional floor for one runner,
// see the sums, then send. A Robinhood runner is priced in USD, any other in SOL.
@Composable
fun TicketScreen(
    runner: Runner,
    cashUsd: Double,
    onSend: (stack: Double, cheese: Cheese, floor: Floor, cheesePct: Int, floorPct: Int) -> Unit,
    onBack: () -> Unit,
    defaultPct: String = "1%",
    onLoadMore: () -> Unit = {},
    cheeseDefault: Cheese = Cheese.WEDGE,
    pctDefault: Double? = null,
    floorDefault: Floor? = null,
    ethBalance: Double = 0.0,
) {
    val rh = runner.isRh

    // Bumped whenever PresetEditor saves or resets, so the chips re-read the presets.
    var refreshTick by remember { mutableStateOf(0) }
    // Keyed on refreshTick, so a save or reset in PresetEditor makes these three lists reload from
    // TicketPrefs; stacks also reload when the chain changes.
    val stacks = remember(rh, refreshTick) { TicketPrefs.stacks(rh) }
    val cheesePcts = remember(refreshTick) { TicketPrefs.cheesePcts() }
    val floorPcts = remember(refreshTick) { TicketPrefs.floorPcts() }

    // Both rates stay null until the fetch below returns, and they may stay null if the fetch
    // gives nothing, which makes fx null.
    var ethUsd by remember { mutableStateOf<Double?>(null) }
    var solUsd by remember { mutableStateOf<Double?>(null) }
    // USD per native unit of the runner's chain.
    val fx = if (rh) ethUsd else solUsd
    // On SOL the minimum is CUSTOM_MIN_USD divided by the rate, e.g. 1.0 / 200.0 = 0.005 SOL;
    // before a rate is known a token 0.0001 is used.
    val minStack = if (rh) CUSTOM_MIN_USD else fx?.let { CUSTOM_MIN_USD / it } ?: 0.0001
    val minLabel = "\$" + "%.0f".format(CUSTOM_MIN_USD)
    val captions = if (rh) STACK_CAPTIONS_USD else STACK_CAPTIONS_SOL

    // Auto-fill from the last ticket that was sent; falls back to the defaults if none.
    val saved = remember { LastTicket.load() }
    // Picks the saved stack for this chain and drops it if it is not positive or is worth less
    // than CUSTOM_MIN_USD; e.g. 0.004 SOL at fx 200 is $0.80 and is dropped. While fx is unknown,
    // any positive saved value passes.
    val savedStack = saved?.let { if (rh) it.stackUsd else it.stackSol }
        ?.takeIf { it > 0.0 && (fx == null || it * (if (rh) 1.0 else fx) >= CUSTOM_MIN_USD) }

    // Puts a value onto the preset it matches, if any.
    fun snap(v: Double): Double = stacks.firstOrNull { abs(it - v) < 1e-9 } ?: v

    // Precedence: a positive pctDefault wins; next comes the saved stack, if on Robinhood or with
    // no cash known or when savedStack <= cashUsd; otherwise the second preset is used, or 50.0 /
    // 0.5 if fewer than two presets exist.
    val initStack = when {
        pctDefault != null && pctDefault > 0.0 -> snap(pctDefault)
        savedStack != null && (rh || cashUsd <= 0.0 || savedStack <= cashUsd) -> snap(savedStack)
        rh -> stacks.getOrElse(1) { 50.0 }
        else -> stacks.getOrElse(1) { 0.5 }
    }
    // The saved cheese is used only when no pctDefault was given; otherwise the caller's
    // cheeseDefault is used.
    val initCheese = (if (pctDefault == null) saved?.cheese else null) ?: cheeseDefault
    val initFloor = floorDefault ?: saved?.floor ?: Floor.STEADY

    // Keyed on rh, so a chain switch resets these custom-stack fields from the new initStack.
    // Later recompositions, e.g. once fx arrives, do not reset them.
    var stack by remember(rh) { mutableDoubleStateOf(initStack) }            // USD (RH) or native units (SOL)
    // A start value that is no preset opens the screen in custom mode.
    var isCustom by remember(rh) { mutableStateOf(!stacks.contains(initStack)) }
    var customText by remember(rh) {
        mutableStateOf(
            if (stacks.contains(snap(initStack))) ""
            else "%.2f".format(Locale.ROOT, initStack * (if (rh || fx == null) 1.0 else fx))
        )
    }
    // True while the custom amount box is shown under the stack chips.
    var customEditing by remember(rh) { mutableStateOf(false) }
    val customFocus = remember { FocusRequester() }
    // Keyed on initCheese, so a change in the start cheese replaces the current pick.
    var cheese by remember(initCheese) { mutableStateOf(initCheese) }
    var floor by remember { mutableStateOf(initFloor) }
    // Seeded once from the runner; the effect below takes one off each second.
    var secondsLeft by remember { mutableIntStateOf(runner.secondsLeft) }

    // Counts down one per second and stops at zero, which flips offClock. It restarts if runner.id
    // changes and ends when the screen leaves composition.
    LaunchedEffect(runner.id) {
        while (secondsLeft > 0) {
            delay(1000L)
            secondsLeft -= 1
        }
    }
    // Waits briefly after the box opens so the text field is composed and attached before focus is
    // requested. requestFocus throws while its FocusRequester is unattached, so runCatching
    // absorbs that.
    LaunchedEffect(customEditing) {
        if (!customEditing) return@LaunchedEffect
        delay(50L)
        runCatching { customFocus.requestFocus() }
    }
    var markNative by remember { mutableStateOf<Double?>(null) }
    // Fetches only the rate for the runner's chain, off the main thread, once per chain value.
    LaunchedEffect(rh) {
        if (rh) ethUsd = withContext(Dispatchers.IO) { fetchEthUsd() }
        else solUsd = withContext(Dispatchers.IO) { fetchSolUsd() }
    }
    // The coin's mark in native units, for the "cheese sits at" line.
    LaunchedEffect(runner.id, runner.lastPrice, runner.entryPrice, rh, ethUsd) {
        // With no positive mark, the summary shows a dash for the cheese price.
        val mark = runner.markPrice()
        if (mark == null || mark <= 0.0) {
            markNative = null
            return@LaunchedEffect
        }
        val rate = if (rh) ethUsd ?: withContext(Dispatchers.IO) { fetchEthUsd() }
        else withContext(Dispatchers.IO) { fetchSolUsd() }
        if (rh && rate != null) ethUsd = rate
        // Dividing the mark by the USD rate gives it in native units; with no positive rate it
        // stays null.
        markNative = if (rate != null && rate > 0.0) mark / rate else null
    }

    // The ETH balance in USD; null when the price is unknown or the balance is zero, which the
    // checks below treat as "not known".
    val ethCashUsd = remember(ethUsd, ethBalance) {
        val eth = ethUsd
        if (eth != null && eth > 0.0 && ethBalance > 0.0) eth * ethBalance else null
    }
    val offClock = secondsLeft <= 0
    // Robinhood compares the USD stack with ethCashUsd; SOL compares stack × fx with cashUsd.
    // Example: 0.5 SOL at fx 150 is $75, which fails against cashUsd 60. An unknown rate or
    // balance counts as affordable.
    val affordable = if (rh) ethCashUsd == null || ethCashUsd <= 0.0 || stack <= ethCashUsd
    else fx == null || stack * fx <= cashUsd
    // "1%" parses to 1.0; a string that does not parse also falls back to 1.0.
    val feePct = defaultPct.removeSuffix("%").toDoubleOrNull() ?: 1.0

    // Preset being edited: kind ("stack", "cheese" or "floor"), its index and current value.
    var editing by remember { mutableStateOf<Triple<String, Int, String>?>(null) }
    // Null means the selected chip's own percent applies; customFloor holds a negative value, e.g.
    // -20 for a 20% floor.
    var customCheese by remember { mutableStateOf<Int?>(null) }
    var customFloor by remember { mutableStateOf<Int?>(null) }
    var cheeseText by remember { mutableStateOf("") }
    var floorText by remember { mutableStateOf("") }
    val cheesePct = customCheese ?: cheese.pct
    val floorPct = customFloor ?: floor.pct
    // Only custom amounts are held to the minimum; preset chips always pass.
    val meetsMin = !(isCustom && stack < minStack)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen)
    ) {
        ScreenTopBar("THE TICKET", onBack)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(runner.symbol, 30, mint = runner.mint)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("\$" + runner.symbol, color = RT.ink, style = displayPx(16, FontWeight.Bold))
                Text(
                    buildString {
                        append(if (rh) "ROBINHOOD" else "SOLANA")
                        // The holder count is appended only when the runner has one.
                        runner.holders?.let { append(" \u00b7 " + Fmt.count(it.toInt()) + " HOLDERS") }
                    },
                    color = RT.ashDim,
                    style = monoPx(8, letterSpacing = 0.04f),
                )
            }
            // After the clock runs out, a badge replaces the countdown, and the send button below
            // changes its text and colour.
            if (offClock) {
                Box(
                    Modifier
                        .border(BorderStroke(1.dp, RT.cyan), Radius.sm)
                        .background(RT.cyan.copy(alpha = 0.1f), Radius.sm)
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    Text("OFF CLOCK", color = RT.cyan, style = monoPx(9, letterSpacing = 0.14f))
                }
            } else {
                Text(
                    Fmt.countdown(secondsLeft),
                    style = monoPx(11, FontWeight.Medium, 0.02f).copy(
                        color = RT.magenta,
                        shadow = Shadow(RT.magenta.copy(alpha = 0.7f), Offset.Zero, 12f),
                    ),
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Label(if (rh) "YOUR STACK (USD)" else "YOUR STACK", size = 8, letterSpacing = 0.2f)
        Spacer(Modifier.height(8.dp))
        // The custom chip shows the amount in whole dollars, converted through fx on SOL; it is
        // hidden while the box is open for typing.
        val customLabel = if (isCustom && !customEditing) {
            "\$" + "%.0f".format(stack * (if (!rh && fx != null) fx else 1.0))
        } else null
        // Passing -1.0 as the selection while custom keeps every preset chip unlit. On SOL, chips
        // are labelled in dollars once fx is known, with the SOL amount as detail; before that
        // they show the raw amount and the caption.
        ChipRow(
            options = stacks,
            selected = if (isCustom) -1.0 else stack,
            accent = RT.butter,
            label = { v ->
                if (rh) "\$" + v.toInt()
                else fx?.let { "\$" + "%.0f".format(it * v) } ?: v.toString()
            },
            detail = { v ->
                if (rh) captions[v]
                else fx?.let { Fmt.sol(v) + " SOL" } ?: captions[v]
            },
            onCustom = {
                if (!isCustom) {
                    // Switching to custom from a preset starts with an empty box; a non-preset
                    // stack is prefilled in USD.
                    isCustom = true
                    customText = if (stacks.contains(snap(stack))) ""
                    else "%.2f".format(Locale.ROOT, stack * (if (rh || fx == null) 1.0 else fx))
                }
                customEditing = true
            },
            highlighted = isCustom,
            customText = customLabel,
            onTap = { v ->
                editing = Triple("stack", stacks.indexOf(v).coerceAtLeast(0), v.toString())
            },
            onSelect = { v ->
                isCustom = false
                customEditing = false
                customText = ""
                stack = v
            },
        )
        // Tapping the box enters custom mode with the same prefill rule as the custom chip.
        if (customEditing) {
            Spacer(Modifier.height(6.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(Radius.md)
                    .border(BorderStroke(1.dp, if (isCustom) RT.butter else RT.rail), Radius.md)
                    .background(
                        if (isCustom) RT.butter.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.03f),
                        Radius.md,
                    )
                    .clickable {
                        if (!isCustom) {
                            isCustom = true
                            customText = if (stacks.contains(snap(stack))) ""
                            else "%.2f".format(Locale.ROOT, stack * (if (rh || fx == null) 1.0 else fx))
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (isCustom) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("\$", color = RT.butter, style = displayPx(14, FontWeight.Bold))
                        Spacer(Modifier.width(2.dp))
                        BasicTextField(
                            value = customText,
                            onValueChange = { raw ->
                                // The custom amount is typed in USD; SOL stacks convert through fx.
                                val clean = raw.filter { it.isDigit() || it == '.' }
                                customText = clean
                                clean.toDoubleOrNull()?.let { typed ->
                                    if (typed > 0.0) {
                                        // The typed USD is turned into SOL, e.g. $10 at fx 200
                                        // gives 0.05 SOL. Zero or unparseable text leaves the
                                        // previous stack in place, and without fx the number is
                                        // taken as SOL.
                                        stack = if (!rh && fx != null) typed / fx else typed
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f).focusRequester(customFocus),
                            textStyle = TextStyle(
                                color = RT.ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Fonts.display,
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(RT.butter),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder shows the minimum only while the box is
                                    // empty; inner() draws the field over it.
                                    if (customText.isEmpty()) {
                                        Text("MIN $minLabel", color = RT.ashDim, style = displayPx(14, FontWeight.Bold))
                                    }
                                    inner()
                                }
                            },
                        )
                        Text("USD", color = RT.ash, style = monoPx(10, letterSpacing = 0.08f))
                    }
                }
            }
        }
        // The warning needs a positive stack, so an untouched custom entry shows no warning; the
        // send button still reports the minimum.
        if (isCustom && stack > 0.0 && stack < minStack) {
            Spacer(Modifier.height(4.dp))
            Text("MIN $minLabel", color = RT.blood, style = monoPx(8, letterSpacing = 0.08f))
        }

        Spacer(Modifier.height(13.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("THE CHEESE", size = 8, letterSpacing = 0.2f)
            Spacer(Modifier.width(6.dp))
            Text("\u00b7 HIT RATE FROM THE FORM", color = RT.gain, style = monoPx(8, letterSpacing = 0.14f))
        }
        Spacer(Modifier.height(8.dp))
        // Each chip shows the user's preset percent at the cheese's index, falling back to the
        // built-in pct. The sublabel is hits for that cheese over the runner's total form.
        ChipRow(
            options = ticketCheeses,
            selected = cheese,
            accent = RT.gain,
            label = { c -> "+" + cheesePcts.getOrElse(ticketCheeses.indexOf(c)) { c.pct } + "%" },
            detail = { c -> c.label },
            sublabel = { c -> Fmt.record(runner.form.hitsByCheese[c] ?: 0, runner.form.total) },
            onCustom = {
                customCheese = customCheese ?: cheese.pct
                cheeseText = customCheese?.toString() ?: ""
            },
            highlighted = customCheese != null,
            onTap = { c ->
                val index = ticketCheeses.indexOf(c).coerceAtLeast(0)
                editing = Triple("cheese", index, cheesePcts.getOrElse(index) { c.pct }.toString())
            },
            onSelect = { c ->
                cheese = c
                customCheese = cheesePcts.getOrNull(ticketCheeses.indexOf(c))?.takeIf { it != c.pct }
                cheeseText = customCheese?.toString() ?: ""
            },
        )
        // The field shows only while customCheese is set, so clearing it or emptying the text
        // hides it.
        if (customCheese != null) {
            PctField(
                "+",
                "% TARGET",
                RT.gain,
                cheeseText,
                { t ->
                    cheeseText = t
                    // Empty text gives null and closes the field; "0" is raised to 1. Four digits
                    // already cap input at 9999, below the 10000 bound.
                    customCheese = t.toIntOrNull()?.coerceIn(1, 10000)
                },
                {
                    customCheese = null
                    cheeseText = ""
                },
            )
        }

        Spacer(Modifier.height(13.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("THE FLOOR", size = 8, letterSpacing = 0.2f)
            Spacer(Modifier.width(6.dp))
            Text("\u00b7 OPTIONAL AUTO-CUT", color = RT.ashDim, style = monoPx(8, letterSpacing = 0.14f))
        }
        Spacer(Modifier.height(8.dp))
        // floorPcts is indexed one below Floor.entries, so the first entry has no preset slot and
        // getOrElse falls back to the entry's own pct. Floor values are negative and are negated
        // for display, e.g. -20 shows as "−20%".
        ChipRow(
            options = Floor.entries.toList(),
            selected = floor,
            accent = RT.blood,
            label = { f ->
                val pct = f.pct
                if (pct == null) "OFF"
                else "\u2212" + -floorPcts.getOrElse(Floor.entries.indexOf(f) - 1) { pct } + "%"
            },
            detail = { f -> if (f == Floor.OFF) null else f.label },
            onCustom = {
                customFloor = customFloor ?: floor.pct ?: -20
                floorText = customFloor?.let { (-it).toString() } ?: ""
            },
            highlighted = customFloor != null,
            onTap = { f ->
                val pct = f.pct
                if (pct != null) {
                    // Only floors with a pct open the editor; a pct-less entry such as OFF does
                    // not.
                    val index = Floor.entries.indexOf(f) - 1
                    editing = Triple("floor", index, (-floorPcts.getOrElse(index) { pct }).toString())
                }
            },
            onSelect = { f ->
                floor = f
                customFloor = if (f.pct != null) {
                    // A preset that differs from the built-in pct is carried as a custom value,
                    // e.g. a preset of -25 on a -20 floor selects it as customFloor -25 with "25"
                    // in the field.
                    floorPcts.getOrNull(Floor.entries.indexOf(f) - 1)?.takeIf { it != f.pct }
                } else null
                floorText = customFloor?.let { (-it).toString() } ?: ""
            },
        )
        if (customFloor != null) {
            PctField(
                "\u2212",
                "% FLOOR",
                RT.blood,
                floorText,
                { t ->
                    floorText = t
                    // Digits are bounded to 1..99 and then negated: "150" becomes -99 and "0"
                    // becomes -1. Empty text gives null and hides the field.
                    customFloor = t.toIntOrNull()?.let { -it.coerceIn(1, 99) }
                },
                {
                    customFloor = null
                    floorText = ""
                },
            )
        }

        Spacer(Modifier.height(12.dp))
        // Worked example: a 0.5 SOL stack, 25% cheese and a 1% fee give gross 0.125 and houseCut
        // 0.01. "IF IT CHEESES" is 0.115 SOL, or +$23.00 at fx 200.
        val gross = stack * cheesePct / 100.0
        // The fee is taken on the way in and on the way out.
        val houseCut = stack * (feePct / 100.0) * 2
        Label("THE SUMS \u00b7 " + (if (rh) "ROBINHOOD" else "SOLANA"), size = 8, letterSpacing = 0.2f)
        Spacer(Modifier.height(8.dp))
        Surface(Modifier.fillMaxWidth(), Radius.lg) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                val youSend = if (rh) "\$" + "%.2f".format(stack)
                else fx?.let { "\$" + "%.2f".format(stack * it) + " \u00b7 " + Fmt.sol(stack) + " SOL" }
                    ?: (Fmt.sol(stack) + " SOL")
                SummaryRow("YOU SEND", youSend)
                SummaryRow(
                    "CHEESE SITS AT",
                    markNative?.let { Fmt.price(it * (1 + cheesePct / 100.0)) } ?: "\u2014",
                    color = RT.gain,
                )
                val ifCheeses = if (rh) "+\$" + "%.2f".format(gross - houseCut)
                else fx?.let { "+\$" + "%.2f".format((gross - houseCut) * it) }
                    ?: ("+" + Fmt.sol(gross - houseCut) + " SOL")
                SummaryRow("IF IT CHEESES", ifCheeses, color = RT.gain)
                val fee = if (rh) "\$" + "%.2f".format(houseCut)
                else fx?.let { "\$" + "%.2f".format(it * houseCut) } ?: (Fmt.sol(houseCut) + " SOL")
                SummaryRow("OUR FEE \u00b7 $defaultPct EACH WAY", fee, color = RT.ash)
                // The price move needed to cover the fee on both legs.
                val feeFraction = feePct / 100.0
                // Both legs keep (1 − fee), so the price must rise by 1/keep² − 1. At 1% that is
                // 1/0.9801 − 1 ≈ +2.0%. A fee of 100% or more shows a dash.
                val breakEven = if (feeFraction >= 1.0) null else {
                    val keep = 1 - feeFraction
                    (1.0 / (keep * keep) - 1.0) * 100.0
                }
                SummaryRow(
                    "BREAK EVEN AT",
                    breakEven?.let { "+" + "%.1f".format(it) + "%" } ?: "\u2014",
                    color = RT.amber,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // The season banner appears only when OfferMapper holds a season label.
        OfferMapper.lastSeasonLabel?.let { season ->
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier
                    .border(BorderStroke(1.dp, RT.magenta.copy(alpha = 0.55f)), Radius.lg)
                    .background(RT.magenta.copy(alpha = 0.08f), Radius.lg)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text(
                    "COUNTS FOR " + season.uppercase(Locale.ROOT),
                    color = RT.magenta,
                    style = monoPx(9, letterSpacing = 0.14f),
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // On Robinhood the send is dropped until a positive ETH price is known. A floor with no
        // pct and no custom value goes out as 0.
        val send: () -> Unit = {
            if (!rh || (ethUsd ?: 0.0) > 0.0) {
                onSend(stack, cheese, floor, customCheese ?: cheese.pct, customFloor ?: floor.pct ?: 0)
            }
        }
        when {
            // Branch order matters: the minimum is checked first. The unaffordable state is shown
            // only when a balance is actually known, so a zero or unknown balance falls through to
            // the send button.
            !meetsMin -> PrimaryButton("MIN $minLabel", enabled = false, onClick = {})
            !affordable && ((!rh && cashUsd > 0.0) || (rh && (ethCashUsd ?: 0.0) > 0.0)) -> {
                PrimaryButton("NOT ENOUGH IN THE STASH", enabled = false, onClick = {})
                Spacer(Modifier.height(8.dp))
                GhostButton("LOAD MORE", onClick = { onLoadMore() })
            }
            // Robinhood cannot send without an ETH price, matching the guard inside send.
            rh && (ethUsd ?: 0.0) <= 0.0 -> PrimaryButton("ETH/USD UNAVAILABLE", enabled = false, onClick = {})
            else -> {
                val amount = if (rh) "\$" + "%.0f".format(stack)
                else fx?.let { "\$" + "%.0f".format(stack * it) } ?: (Fmt.sol(stack) + " SOL")
                val label = (if (offClock) "GRAB IT ANYWAY \u2014 " else "SEND IT \u2014 ") + amount
                // The colour signals state: cyan off clock, magenta for a hot runner, butter
                // otherwise.
                val color = if (offClock) RT.cyan else if (runner.isHot) RT.magenta else RT.butter
                val colorHi = if (offClock) RT.cyan else if (runner.isHot) Color(0xFFFF6FA8) else RT.butterHi
                PrimaryButton(label, color = color, colorHi = colorHi, onClick = { send() })
            }
        }
        Spacer(Modifier.height(28.dp))
    }

    // The dialog exists while editing is set; both save and reset clear it.
    editing?.let { (kind, index, _) ->
        PresetEditor(
            kind,
            index,
            "",
            rh,
            fx,
            { editing = null },
            { text ->
                when (kind) {
                    "stack" -> text.toDoubleOrNull()?.let { typed ->
                        var value = typed
                        // A SOL preset is typed in USD when fx is known, so it is divided back
                        // into SOL before being stored; values that are not positive are ignored.
                        if (!rh && fx != null) value /= fx
                        if (value > 0.0) TicketPrefs.setStack(rh, index, value)
                    }
                    "floor" -> text.toIntOrNull()?.let { TicketPrefs.setFloor(index, it) }
                    "cheese" -> text.toIntOrNull()?.let { TicketPrefs.setCheese(index, it) }
                }
                // The bump happens even when the text did not parse, so the chips re-read
                // TicketPrefs either way.
                refreshTick += 1
                editing = null
            },
            {
                // Reset writes the default for that slot from TicketPrefs' own default lists at
                // the same index.
                when (kind) {
                    "stack" -> TicketPrefs.setStack(
                        rh,
                        index,
                        (if (rh) TicketPrefs.DEFAULT_STACKS_USD else TicketPrefs.DEFAULT_STACKS_SOL)[index],
                    )
                    "floor" -> TicketPrefs.setFloor(index, TicketPrefs.DEFAULT_FLOOR[index])
                    "cheese" -> TicketPrefs.setCheese(index, TicketPrefs.DEFAULT_CHEESE[index])
                }
                refreshTick += 1
                editing = null
            },
        )
    }
}

/**
 * A modal for editing one preset slot, which hands the typed text back to the caller for parsing
 * and storing. Keying the text state on row and index gives each slot a fresh value when the
 * dialog reopens. When a SOL stack is shown in USD, the start value is multiplied by the USD price
 * and rounded to whole dollars; the !! there cannot throw, because stackInUsd requires a non-null
 * price. Digits are allowed in every row, but a decimal point only for stacks, and input is capped
 * at six characters. SAVE passes the raw text to onSave, RESET calls onReset, and CANCEL or
 * dismissing calls onCancel without saving.
 */
@Composable private fun PresetEditor(
  row: String, index: Int, value: String, quoteByUsd: Boolean,
  unitPriceUsd: Double?, onCancel: () -> Unit, onSave: (String) -> Unit, onReset: () -> Unit
) {
  // a SOL stack is shown and edited in USD when a USD price is known
  val stackInUsd = row == "stack" && !quoteByUsd && unitPriceUsd != null
  val text = remember(row, index) {
    mutableStateOf(
      if (stackInUsd) {
        val solN = value.toDoubleOrNull()
        if (solN != null) "%.0f".format(solN * unitPriceUsd!!) else value
      } else value
    )
  }
  val accent = when (row) { "cheese" -> RT.gain; "floor" -> RT.blood; else -> RT.butter }
  val title = when (row) { "cheese" -> "TARGET ${index + 1}"; "floor" -> "FLOOR ${index + 1}"; else -> "STACK ${index + 1}" }
  val unit  = if (row == "stack") { if (quoteByUsd || stackInUsd) "USD" else "SOL" } else "%"

  androidx.compose.ui.window.Dialog(onDismissRequest = onCancel) {
    Column(
      Modifier.fillMaxWidth().clip(Radius.lg).background(RT.pit, Radius.lg)
        .border(BorderStroke(1.dp, accent), Radius.lg).padding(16.dp)
    ) {
      Label(title, color = accent, size = 9)
      Spacer(Modifier.height(4.dp))
      Label("YOUR PRESET · KEPT FOR EVERY TICKET", size = 7)
      Spacer(Modifier.height(12.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (unit == "USD") Text("$", color = accent, style = displayPx(18, FontWeight.Bold))
        val presetText = presetEditorText(text)
        val presetTextStyle = TextStyle(color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        val presetKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        BasicTextField(
          value = presetText,
          onValueChange = { setPresetEditorText(text, it.filter { c -> c.isDigit() || (c == '.' && row == "stack") }.take(6)) },
          singleLine = true, keyboardOptions = presetKeyboardOptions, textStyle = presetTextStyle,
          cursorBrush = SolidColor(accent),
          modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
        )
        Text(if (unit == "USD") "" else unit, color = RT.ashDim, style = monoPx(10, spacing = 0.14f))
      }
      Spacer(Modifier.height(14.dp))
      Row {
        Box(Modifier.weight(1f)) { GhostButton("RESET", onClick = onReset) }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) { PrimaryButton("SAVE", Modifier, accent, accent, onClick = { onSave(presetEditorText(text)) }) }
      }
      Spacer(Modifier.height(6.dp))
      Text("CANCEL", color = RT.ashDim, style = monoPx(8, spacing = 0.14f),
        modifier = Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onCancel))
    }
  }
}

private fun presetEditorText(s: MutableState<String>) = s.value
private fun setPresetEditorText(s: MutableState<String>, v: String) { s.value = v }

/**
 * One free-entry row for a custom percent. It shows the sign prefix and a digits-only field of up
 * to four characters, and passes edits to onValueChange for the caller to parse and bound. CLEAR
 * calls onClear, and callers use it to null their custom value, which removes this row.
 */
@Composable
private fun PctField(
    title: String,
    suffix: String,
    color: Color,
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .border(BorderStroke(1.dp, color), Radius.md)
            .background(color.copy(alpha = 0.07f), Radius.md)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = color, style = displayPx(14, FontWeight.Bold))
        BasicTextField(
            value = value,
            // Keeps only digits, at most four of them.
            onValueChange = { onValueChange(it.filter(Char::isDigit).take(4)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            cursorBrush = SolidColor(color),
            textStyle = TextStyle(color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
        )
        Text(suffix, color = RT.ashDim, style = monoPx(8, space = 0.14f))
        Spacer(Modifier.width(10.dp))
        Text("CLEAR", color = RT.ashDim, style = monoPx(8, space = 0.14f),
            modifier = Modifier.clickable(onClick = onClear))
    }
}
