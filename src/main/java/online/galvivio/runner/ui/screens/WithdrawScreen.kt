/*
 * Renders a withdrawal form that gathers a source chain, a destination and an amount, asks
 * WithdrawApi for a preflight quote, and passes the result to onReview only when that quote allows
 * it. All form state lives in remembered values inside WithdrawScreen. One LaunchedEffect fetches
 * saved addresses whenever the chain changes, and another re-quotes whenever the chain,
 * destination or amount changes. The quote then sets the amount ceiling, the over-limit styling,
 * the fee row, the reason lines and whether the review button is enabled. For Robinhood,
 * RhExitPanel shows the two-hop route and calls onTunnel, while the remaining private composables
 * are stateless layout pieces.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.net.WithdrawApi
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// Withdraw screen. Solana withdraws directly to an address; Robinhood has no direct exit,
// so its ETH first goes through the tunnel back to the Solana wallet.
@Composable
fun WithdrawScreen(
    solBalance: Double,
    rhBalance: Double,
    solAddress: String?,
    rhAddress: String?,
    onHistory: () -> Unit,
    onTunnel: () -> Unit,
    onReview: (chain: String, destination: String, amountLamports: Long) -> Unit,
    onBack: () -> Unit,
) {
    // Only "solana" is ever tested for, so any other value takes the Robinhood branches, the
    // Robinhood wallet and the 1e18 scale.
    var chain by remember { mutableStateOf("solana") }                    // solana | robinhood
    var destination by remember { mutableStateOf("") }
    // amountLamports is what gets sent and amountText is what the field shows. onValueChange and
    // the MAX action keep them in step, and both are reset together when the chain changes.
    var amountLamports by remember { mutableStateOf(0L) }
    var amountText by remember { mutableStateOf("") }
    // Chips are built from this list, and it stays empty until the effect below fills it.
    var saved by remember { mutableStateOf<List<WithdrawApi.SavedAddress>>(emptyList()) }
    // A null quote means the input is incomplete or the request failed. It also disables MAX and
    // the review button.
    var pre by remember { mutableStateOf<WithdrawApi.Preflight?>(null) }
    var preError by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    // Load the saved addresses whenever the chain changes.
    LaunchedEffect(chain) {
        // Only Solana asks the server for saved addresses. Robinhood gets an empty list, so no
        // chips appear there. The call runs on the IO dispatcher so the network request stays off
        // the main thread.
        saved = withContext(Dispatchers.IO) { if (chain == "solana") WithdrawApi.savedAddresses(chain) else emptyList() }
    }
    // Re-quote whenever chain, destination or amount changes.
    LaunchedEffect(chain, destination, amountLamports) {
        // The wallet that pays is the one for the selected chain, so a missing Robinhood address
        // means no quote on that chain.
        val wallet = if (chain == "solana") solAddress else rhAddress
        // Without a wallet, a destination and a positive amount there is nothing to quote.
        // Clearing both values removes stale reasons and errors, for example after a chain switch
        // resets the amount to 0.
        if (wallet.isNullOrBlank() || destination.isBlank() || amountLamports <= 0L) {
            pre = null; preError = null; return@LaunchedEffect
        }
        // runCatching turns a thrown request error into a Result, so the failure is shown as
        // preError instead of ending the effect. Compose cancels this run when any key changes, so
        // an older request doesn't overwrite a newer quote.
        val out = withContext(Dispatchers.IO) {
            runCatching { WithdrawApi.preflight(wallet, destination, amountLamports, chain = chain) }
        }
        // On success any earlier error is cleared. On failure the quote is dropped and the message
        // is cut to 140 characters so it fits the red line below.
        out.onSuccess { pre = it; preError = null }
            .onFailure { pre = null; preError = it.message?.take(140) }
    }

    // toSend is only used in the fallback text shown before a quote arrives.
    val toSend = if (chain == "solana") solBalance else rhBalance
    val unit = if (chain == "solana") "" else ""
    // native is the number of smallest units per coin: 1e9 lamports per SOL, or 1e18 on the
    // Robinhood side. Every lamports-to-display conversion and the reverse conversion in the
    // amount field divide or multiply by it.
    val native = if (chain == "solana") 1e9 else 1e18

    // Display only; the exact lamports are what gets sent.
    fun fmtRaw(lamports: Long): String =
        String.format(if (chain == "solana") "" else "", lamports / native).trimEnd('0').trimEnd(*charArrayOf())

    // The sections below are stacked in one scrolling column, so the whole form stays reachable on
    // short screens or with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RT.ink.copy(alpha = 0f))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen)
            .padding(top = deckDp(12), bottom = deckDp(20)),
    ) {
        // ── Out from which chain ────────────────────────────────────────────────
        Row(Modifier.fillMaxWidth().padding(top = 0.dp, bottom = deckDp(8)), verticalAlignment = Alignment.CenterVertically) {
            H6("OUT FROM WHICH CHAIN", Modifier.weight(1f))
            // The heightIn minimum keeps the small label at a full touch-target height.
            Text("HISTORY \u203a", style = monoPx(8.5, tracking = 0.1f), color = RT.cyan,
                modifier = Modifier.heightIn(min = Space.hit).clickable(onClick = onHistory)
                    .padding(start = deckDp(8), top = deckDp(10)))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(deckDp(7)),
            modifier = Modifier.fillMaxWidth().padding(bottom = deckDp(10)),
        ) {
            // Choosing a chain clears the amount but keeps the destination. With the amount back
            // at 0, the preflight effect clears the old quote instead of re-quoting.
            ChainCard(
                name = "SOLANA", balance = fmtNative(solBalance, ""),
                selected = chain == "solana",
                modifier = Modifier.weight(1f),
                onClick = { chain = "solana"; amountText = ""; amountLamports = 0L },
            )
            ChainCard(
                name = "ROBINHOOD", balance = fmtNative(rhBalance, ""),
                selected = chain == "robinhood",
                modifier = Modifier.weight(1f),
                onClick = { chain = "robinhood"; amountText = ""; amountLamports = 0L },
            )
        }

        // On Robinhood with no wallet address, the form is replaced entirely, because no quote
        // could be requested anyway.
        if (chain != "solana" && rhAddress.isNullOrBlank()) {
            // Without a Robinhood wallet the explainer is the whole screen.
            RhExitPanel(rhBalance = rhBalance, address = rhAddress, onTunnel = onTunnel)
        } else {
            // ── Send to ─────────────────────────────────────────────────────────
            H6("SEND TO")
            val sendShape = RoundedCornerShape(deckDp(10))
            Row(
                Modifier.fillMaxWidth().padding(bottom = deckDp(8)).clip(sendShape)
                    .background(RT.pit)
                    .border(1.dp, RT.butter, sendShape)
                    .padding(horizontal = deckDp(12), vertical = deckDp(10)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(deckDp(8)),
            ) {
                // maxLines = 2 lets a long address wrap once rather than pushing PASTE off the
                // row.
                Text(
                    destination.ifBlank { "" },
                    style = monoPx(10.5),
                    color = if (destination.isBlank()) RT.ashDim else RT.ink,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                // The clipboard text is trimmed before use, and a blank or missing clip leaves the
                // current destination untouched. Changing destination triggers a new quote.
                Text("PASTE", style = monoPx(9), color = RT.cyan, modifier = Modifier.clickable {
                    val clip = clipboard.getText()?.text?.trim().orEmpty()
                    if (clip.isNotBlank()) destination = clip
                })
                Text("SCAN", style = monoPx(9), color = RT.ashDim)
            }

            // Up to three saved addresses; tapping one fills the destination.
            if (saved.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = deckDp(9)),
                    horizontalArrangement = Arrangement.spacedBy(deckDp(5)),
                ) {
                    // At most three chips are shown. A chip uses the saved label, or the first six
                    // characters of the address when there is no label, and a tap copies the full
                    // address into destination.
                    saved.take(3).forEach { addr ->
                        SavedChip(addr.label ?: addr.address.take(6), modifier = Modifier.weight(1f),
                            onClick = { destination = addr.address })
                    }
                }
            }

            // ── Amount ──────────────────────────────────────────────────────────
            H6("AMOUNT")
            // The ceiling comes from the preflight quote.
            val maxLamports = pre?.maxWithdrawableLamports
            // Dividing the ceiling by native gives display units. For example, 2_000_000_000
            // lamports on Solana becomes 2.0, so typing 2.5 sets overMax and turns the border,
            // text and hint red.
            val maxDisplay = maxLamports?.let { it / native }
            // Text that doesn't parse, such as "" or ".", counts as 0.0, which can never exceed
            // the ceiling.
            val typed = amountText.toDoubleOrNull() ?: 0.0
            val overMax = maxDisplay != null && typed > maxDisplay
            val amountShape = RoundedCornerShape(deckDp(9))
            Box(
                Modifier.fillMaxWidth().padding(bottom = deckDp(6)).clip(amountShape)
                    .background(Color.White.copy(alpha = 0.03f))
                    .border(1.dp, if (overMax) RT.blood else RT.butter, amountShape)
                    .padding(horizontal = deckDp(12), vertical = deckDp(10)),
                contentAlignment = Alignment.Center,
            ) {
                // Every keystroke is re-derived into amountLamports, and that change re-runs the
                // preflight effect.
                BasicTextField(
                    value = amountText,
                    onValueChange = { v ->
                        val clean = v.filter { it.isDigit() || it == '.' }
                        if (clean.count { it == '.' } <= 1) {
                            // Non-digits other than '.' are dropped, so "a1.5" becomes "1.5". An
                            // edit that leaves two dots, like "1.2.3", is ignored entirely and the
                            // field keeps its previous text.
                            amountText = clean
                            // Clamp to the Long range before the cast.
                            val scaled = (clean.toDoubleOrNull() ?: 0.0) * native
                            // For example, "1.5" on Solana gives 1.5 × 1e9 = 1_500_000_000. On
                            // Robinhood "10" gives 1e19, which is beyond Long.MAX_VALUE (about
                            // 9.22e18), so it is pinned there and the quote decides whether it is
                            // allowed.
                            amountLamports = if (scaled >= Long.MAX_VALUE.toDouble()) Long.MAX_VALUE else scaled.toLong()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = displayPx(22, FontWeight.Bold).copy(
                        color = if (overMax) RT.blood else RT.ink,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    cursorBrush = SolidColor(RT.butter),
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(bottom = deckDp(9)),
            ) {
                // The hint prefers the over-limit warning, then the quoted ceiling, and only when
                // no quote exists does it show the raw wallet balance.
                Text(
                    when {
                        overMax -> "MORE THAN YOU CAN SEND"
                        // maxLamports is non-null here because maxDisplay is only set when it is.
                        maxDisplay != null -> "YOU CAN SEND " + fmtRaw(maxLamports!!) + " " + unit
                        // No quote yet — fall back to the raw balance and say so.
                        else -> "BALANCE " + fmtNative(toSend, unit)
                    },
                    style = monoPx(7.5, tracking = 0.08f),
                    color = if (overMax) RT.blood else RT.ashDim,
                    modifier = Modifier.weight(1f),
                )
                // MAX writes amountLamports straight from the quote rather than parsing the
                // formatted text, so exactly the quoted ceiling is what gets sent.
                Text("MAX", style = monoPx(7.5, tracking = 0.11f),
                    // MAX fills the ceiling, or stays disabled while there isn't one yet.
                    color = if (maxLamports != null) RT.cyan else RT.ashDim, modifier = Modifier.clickable(enabled = maxLamports != null) {
                    if (maxLamports != null) {
                        amountLamports = maxLamports
                        amountText = fmtRaw(maxLamports)
                    }
                })
            }

            // ── Summary ─────────────────────────────────────────────────────────
            val summaryShape = RoundedCornerShape(deckDp(10))
            Column(
                Modifier.fillMaxWidth().padding(bottom = deckDp(9)).clip(summaryShape)
                    .background(RT.pit)
                    .border(1.dp, RT.rail, summaryShape)
                    .padding(horizontal = deckDp(12), vertical = deckDp(8)),
            ) {
                // The quote is copied into a local val because the delegated pre can't be
                // smart-cast between reads.
                val quote = pre
                SumRow("YOU SEND", if (amountLamports > 0L) fmtRaw(amountLamports) + " " + unit else "")
                // The fee row shows only once a quote supplies networkFeeLamports.
                SumRow("NETWORK FEE", quote?.networkFeeLamports?.let { "~" + fmtRaw(it) } ?: "", RT.ash)
                SumRow("", "NONE", RT.gain)
                SumRow("THEY RECEIVE", if (amountLamports > 0L) fmtRaw(amountLamports) else "", RT.gain)
                SumRow("ARRIVES IN", "UNDER A MINUTE", RT.ash, true)
            }

            // Each reason from the quote becomes its own line. Those with severity "blocked" are
            // red, and all others are muted.
            pre?.reasons?.forEach { reason ->
                Text(
                    reason.text,
                    style = monoPx(7.5, tracking = 0.05f),
                    color = if (reason.severity == "blocked") RT.blood else RT.ash,
                    modifier = Modifier.fillMaxWidth().padding(bottom = deckDp(4)),
                )
            }
            preError?.let {
                Text(it, style = monoPx(7.5), color = RT.blood, modifier = Modifier.padding(bottom = deckDp(4)))
            }

            // ── Review + sign ───────────────────────────────────────────────────
            val ready = pre?.canConfirm == true && amountLamports > 0L && destination.isNotBlank() && !overMax
            val reviewShape = RoundedCornerShape(deckDp(9))
            // The button is enabled only when the quote says canConfirm, the amount is positive, a
            // destination is set and the amount isn't over the ceiling. It hands back the chain,
            // the destination and the exact lamports, never the typed text.
            Box(
                Modifier.fillMaxWidth().heightIn(min = Space.hit).clip(reviewShape)
                    .background(if (ready) RT.butter else RT.pit2)
                    .then(if (ready) Modifier else Modifier.border(1.dp, RT.rail, reviewShape))
                    .clickable(enabled = ready) { onReview(chain, destination, amountLamports) }
                    .padding(vertical = deckDp(12)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "REVIEW AND SIGN",
                    style = displayPx(14.5, FontWeight.Bold),
                    color = if (ready) Color(0xFF0B0508) else RT.ashDim,
                )
            }

            // With a Robinhood wallet present, the form stays and the tunnel explainer is appended
            // below it.
            if (chain != "solana") {
                Spacer(Modifier.height(deckDp(10)))
                RhExitPanel(rhBalance = rhBalance, address = rhAddress, onTunnel = onTunnel)
            }

            Column(
                Modifier.fillMaxWidth().padding(top = deckDp(7)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This warning is shown for either chain, since the destination is always a Solana
                // address.
                Text("GOING TO A SOLANA ADDRESS", style = monoPx(7.5, tracking = 0.07f), color = RT.blood,
                    textAlign = TextAlign.Center)
                Text("A WRONG CHAIN LOSES THE FUNDS. NOBODY CAN RECOVER THEM.", style = monoPx(7.5, tracking = 0.07f),
                    color = RT.ashDim, textAlign = TextAlign.Center)
            }
        }
    }
}

// ── pieces ────────────────────────────────────────────────────────────────────
@Composable
private fun H6(text: String, modifier: Modifier = Modifier) {
    // The top and bottom padding are applied to the caller's modifier, so every section header
    // gets the same spacing above and below.
    Text(text, style = monoPx(8.5, tracking = 0.2f), color = RT.ashDim,
        modifier = modifier.padding(top = deckDp(13), bottom = deckDp(8)))
}

/**
 * A selected card gets a gain-coloured ring and a faint gain fill, while an unselected one gets
 * the rail ring on the pit background.
 */
@Composable
private fun ChainCard(name: String, balance: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(deckDp(10))
    val ring = if (selected) RT.gain else RT.rail
    Column(
        modifier = modifier.heightIn(min = Space.hit).clip(shape)
            .background(if (selected) RT.gain.copy(alpha = 0.10f) else RT.pit)
            .border(1.dp, ring, shape)
            .clickable(onClick = onClick)
            .padding(deckDp(8)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(name, style = monoPx(7, tracking = 0.11f), color = RT.ashDim, maxLines = 1)
        Text(balance, style = displayPx(13, FontWeight.Bold), color = RT.ink, maxLines = 1,
            modifier = Modifier.padding(top = deckDp(3)))
    }
}

/**
 * A pill-shaped chip with a single line of text, so long labels are clipped.
 */
@Composable
private fun SavedChip(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(deckDp(20))
    Box(
        modifier.heightIn(min = Space.hit).clip(shape)
            .border(1.dp, RT.ashDim, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = deckDp(7), vertical = deckDp(3)),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = monoPx(6.5, tracking = 0.11f), color = RT.ashDim, maxLines = 1)
    }
}

/**
 * When disabled, the label is dimmed and clicks are blocked. The sub line is omitted entirely when
 * blank, so the chip gets shorter.
 */
@Composable
private fun AmountChip(
    label: String,
    sub: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(deckDp(9))
    val ring = if (selected) RT.butter else RT.rail
    Column(
        modifier = modifier.heightIn(min = Space.hit).clip(shape)
            .background(if (selected) RT.butter.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f))
            .border(1.dp, ring, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = deckDp(4), vertical = deckDp(8)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, style = displayPx(13, FontWeight.Bold), color = if (enabled) RT.ink else RT.ashDim, maxLines = 1)
        if (sub.isNotBlank()) {
            Text(sub, style = monoPx(6.5, tracking = 0.06f), color = RT.ashDim, maxLines = 1,
                modifier = Modifier.padding(top = deckDp(3)))
        }
    }
}

/**
 * A label on the left, taking the free width, and a bold value on the right. A 1dp divider follows
 * every row except one marked last.
 */
@Composable
private fun SumRow(label: String, value: String, color: Color = RT.ink, last: Boolean = false) {
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = deckDp(6)), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = monoPx(9.5, tracking = 0.05f), color = RT.ash, modifier = Modifier.weight(1f))
            Text(value, style = displayPx(12.5, FontWeight.Bold), color = color, maxLines = 1)
        }
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1F93A9C4)))
    }
}

// Robinhood has no direct exit: explains the two hops and opens the tunnel.
@Composable
private fun RhExitPanel(rhBalance: Double, address: String?, onTunnel: () -> Unit) {
    // The panel shows two steps, a balance summary with the source wallet, and the tunnel button.
    H6("HOW ETH GETS OUT")
    val shape = RoundedCornerShape(deckDp(10))
    Column(
        Modifier.fillMaxWidth().padding(bottom = deckDp(9)).clip(shape)
            .background(RT.pit)
            .border(1.dp, RT.rail, shape)
            .padding(horizontal = deckDp(12), vertical = deckDp(10)),
    ) {
        Text("IN TWO HOPS", style = displayPx(13, FontWeight.Bold), color = RT.butter,
            modifier = Modifier.padding(bottom = deckDp(8)))
        RhStep(1, "THROUGH THE TUNNEL", "ETH on Robinhood comes back to your Solana wallet. 2\u20138 min, deBridge moves it.")
        RhStep(2, "OUT FROM SOLANA", "Then it withdraws to any address you like, and you sign for it.", last = true)
    }

    Column(
        Modifier.fillMaxWidth().padding(bottom = deckDp(9)).clip(shape)
            .background(RT.pit2)
            .padding(horizontal = deckDp(12), vertical = deckDp(8)),
    ) {
        SumRow("ON ROBINHOOD", fmtNative(rhBalance, ""))
        // A present address is shortened to its first six and last four characters.
        SumRow("FROM WALLET", address?.let { it.take(6) + "" + it.takeLast(4) } ?: "", RT.ash, true)
    }

    // The tunnel is offered only for a positive Robinhood balance. At zero or below, the button is
    // greyed out, unclickable and its text says so.
    val canTunnel = rhBalance > 0.0
    val buttonShape = RoundedCornerShape(deckDp(9))
    Box(
        Modifier.fillMaxWidth().heightIn(min = Space.hit).clip(buttonShape)
            .background(if (canTunnel) RT.butter else RT.pit2)
            .then(if (canTunnel) Modifier else Modifier.border(1.dp, RT.rail, buttonShape))
            .clickable(enabled = canTunnel, onClick = onTunnel)
            .padding(vertical = deckDp(12)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (canTunnel) "OPEN THE TUNNEL" else "NOTHING ON ROBINHOOD TO MOVE",
            style = displayPx(14.5, FontWeight.Bold),
            color = if (canTunnel) Color(0xFF0B0508) else RT.ashDim,
        )
    }
    Text(
        "WE NEVER SIGN A WITHDRAWAL. THAT IS WHY THERE IS NO DIRECT ROBINHOOD EXIT.",
        style = monoPx(7.5, tracking = 0.07f), color = RT.ashDim, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = deckDp(7)),
    )
}

/**
 * Draws a numbered circle beside a title and body. The last step drops its bottom padding so the
 * card's own padding ends the list.
 */
@Composable
private fun RhStep(n: Int, title: String, body: String, last: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = if (last) 0.dp else deckDp(8)),
        horizontalArrangement = Arrangement.spacedBy(deckDp(9)),
    ) {
        Box(
            Modifier.size(deckDp(18)).clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                .background(RT.butter.copy(alpha = 0.14f))
                .border(1.dp, RT.butter.copy(alpha = 0.5f), androidx.compose.foundation.shape.RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) { Text("$n", style = monoPx(8, FontWeight.Bold), color = RT.butter) }
        Column(Modifier.weight(1f)) {
            Text(title, style = monoPx(9, FontWeight.SemiBold, 0.08f), color = RT.ink)
            Text(body, style = monoPx(7.5, tracking = 0.04f), color = RT.ash, modifier = Modifier.padding(top = deckDp(2)))
        }
    }
}

/**
 * Divides the lamport count by 1_000_000_000 before formatting, then trims trailing zeros from the
 * result.
 */
private fun fmtLamports(lamports: Long): String {
    val s = String.format("", lamports.toDouble() / 1_000_000_000L)
    return s.trimEnd('0').trimEnd(*charArrayOf())
}

/**
 * Trailing zeros are trimmed from the formatted value, and the unit is appended after a space only
 * when it isn't blank.
 */
private fun fmtNative(v: Double, unit: String): String {
    val s = String.format("", v).trimEnd('0').trimEnd(*charArrayOf())
    return if (unit.isNotBlank()) "$s $unit" else s
}
