package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.net.StashFund
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun StashFundScreen(
    // twoStep: the "STEP 2 OF 2" layout, with a skip button until the funds land.
    twoStep: Boolean,
    savedAddress: String?,
    walletAddress: String?,
    balanceSol: Double?,
    solPrice: Double?,
    showGrant: Boolean,
    tunnelOpen: Boolean,
    landedAmount: Double?,
    slot: Long?,
    sentSignature: String?,
    grantActive: Boolean,
    errorMessage: String?,
    workingMessage: String?,
    onRefresh: () -> Unit,
    onSend: (Double) -> Unit,    // SOL amount
    onShare: (String) -> Unit,
    onTunnel: () -> Unit,
    onGrant: () -> Unit,
    onSkip: () -> Unit,
) {
    // Chain picker: switches the shown address; sending stays Solana-only.
    var chain by remember { mutableStateOf("solana") }
    val robinhoodAddress = walletAddress?.takeIf(String::isNotBlank)
    // This is true only when a non-blank wallet address exists. If that address goes away, the
    // saved address is shown even while the picker still says robinhood.
    val robinhood = robinhoodAddress != null && chain == "robinhood"
    val displayAddress = (if (robinhood) robinhoodAddress else savedAddress).orEmpty()
    val clipboard = LocalClipboardManager.current
    // Stash phase; once landed, the funding tools below the card start collapsed.
    val phase = when {
        // Order matters here. A landed amount always wins, and SENT applies only while nothing has
        // landed.
        landedAmount != null -> FundPhase.LANDED
        // Outside the two-step layout, any positive balance already counts as landed. In two-step
        // only a landed amount does.
        !twoStep && balanceSol != null && balanceSol > 0.0 -> FundPhase.LANDED
        sentSignature != null -> FundPhase.SENT
        else -> FundPhase.ZERO
    }
    // Keying on phase resets both toggles whenever the phase changes. Reaching LANDED collapses
    // them, and every other phase opens them.
    var fundAgain by remember(phase) { mutableStateOf(phase != FundPhase.LANDED) }
    var addressOpen by remember(phase) { mutableStateOf(phase != FundPhase.LANDED) }
    // Amount field: SOL by default; a USD amount converts via the SOL price, and without a price nothing is sent.
    var amount by remember { mutableStateOf("") }
    var usd by remember { mutableStateOf(false) }
    val entered = amount.toDoubleOrNull()
    // Null unless the entry is a positive number, and, in USD mode, unless a positive SOL price
    // exists. For example, 50 USD at a price of 125 gives 0.4 SOL, and 0.4 typed in SOL mode is
    // sent as 0.4.
    val sendSol: Double? = entered?.takeIf { it > 0 }?.let { if (usd) if (solPrice != null && solPrice > 0) it / solPrice else null else it }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = deckDp(20)),
    ) {
        if (twoStep) {
            Column(Modifier.fillMaxWidth().padding(horizontal = Space.screen).padding(top = deckDp(7))) {
                Text("STEP 2 OF 2", color = RT.ashDim, style = monoPx(8.5, letterSpacing = 0.2f))
                Text("FEED THE STASH", color = RT.ink, style = displayPx(21, FontWeight.Bold), modifier = Modifier.padding(top = deckDp(2)))
            }
        } else {
            // Outside the two-step layout the header shows the balance.
            MoneyHeader("THE STASH", "${fmt4(balanceSol)} SOL")
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = Space.screen)) {
            Spacer(Modifier.height(deckDp(8)))
            StashCard(phase, balanceSol, savedAddress, walletAddress, landedAmount, slot, sendSol, tunnelOpen, onRefresh, onTunnel)
            // Once landed, the send and address sections are toggled from this row.
            if (phase == FundPhase.LANDED) {
                Row(
                    Modifier.fillMaxWidth().padding(top = deckDp(9)),
                    horizontalArrangement = Arrangement.spacedBy(deckDp(6)),
                ) {
                    SendButton(
                        if (fundAgain) "FEED AGAIN ‹" else "FEED AGAIN ›",
                        Modifier.weight(1f), tone = "ghost", compact = true, onClick = { fundAgain = !fundAgain },
                    )
                    SendButton(
                        if (addressOpen) "ADDRESS · QR ‹" else "ADDRESS · QR ›",
                        Modifier.weight(1f), tone = "ghost", compact = true, onClick = { addressOpen = !addressOpen },
                    )
                }
            }
            // Sending is Solana-only, so the send section stays hidden while the robinhood address
            // is shown.
            if (fundAgain && !robinhood) {
                H6Money("THIS PHONE · TYPE, THEN SEND")
                val sendHint = when {
                    // This case comes first because otherwise a USD entry with no price would fall
                    // through to the generic dash.
                    sendSol == null && entered != null && usd && solPrice == null -> "≈ — SOL · NO SOL PRICE"
                    sendSol == null -> "≈ $—"
                    usd -> "≈ ${StashFund.fmtAmount(sendSol)} SOL"
                    solPrice == null -> "≈ $—"
                    else -> "≈ $" + "%,.0f".format(sendSol * solPrice)
                }
                // Once a signature exists it replaces the prompt.
                val sendNote = sentSignature ?: if (sendSol == null) "TYPE AN AMOUNT" else "OPENS YOUR WALLET APP"
                AmountField(
                    amount,
                    if (usd) "USD" else "SOL",
                    phase == FundPhase.SENT || sendSol != null,
                    sendHint,
                    sendNote,
                    { amount = it },
                    {},
                    if (solPrice != null) { { usd = !usd } } else null,
                    if (usd) "⇅ SOL" else "⇅ USD",
                    if (phase == FundPhase.SENT && sentSignature != null) "SENT ✓" else "SEND",
                    sendSol != null && displayAddress.isNotBlank(),
                    { sendSol?.let(onSend) },
                )
            }
            if (addressOpen) {
                H6Money("ANOTHER DEVICE · SCAN OR PASTE")
                // The chain picker appears only when a non-blank wallet address exists.
                if (robinhoodAddress != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = deckDp(8)),
                        horizontalArrangement = Arrangement.spacedBy(deckDp(6)),
                    ) {
                        ChainBadge("SOLANA", RT.gain, !robinhood, Modifier.weight(1f)) { chain = "solana" }
                        ChainBadge("ROBINHOOD", RT.cyan, robinhood, Modifier.weight(1f)) { chain = "robinhood" }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(deckDp(10))) {
                    // QR code of the displayed address, or a placeholder while there is none.
                    Box(
                        Modifier.clip(RoundedCornerShape(deckDp(8))).background(RT.pit)
                            .border(1.dp, RT.rail, RoundedCornerShape(deckDp(8))).padding(deckDp(5)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A QR code is drawn only for a non-blank address.
                        if (displayAddress.isNotBlank()) QrCode(displayAddress, 78) else {
                            Box(Modifier.size(deckDp(78)), contentAlignment = Alignment.Center) {
                                Text("NO WALLET YET", color = RT.ashDim, style = monoPx(7, letterSpacing = 0.1f))
                            }
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.SpaceBetween) {
                        Text(displayAddress.ifBlank { "—" }, color = RT.ash, style = monoPx(7, letterSpacing = 0.04f))
                        Row(Modifier.fillMaxWidth().padding(top = deckDp(6)), horizontalArrangement = Arrangement.spacedBy(deckDp(6))) {
                            // COPY and SHARE are disabled on a blank address, so neither ever
                            // hands out an empty string.
                            SendButton("COPY", Modifier.weight(1f), tone = "ghost", enabled = displayAddress.isNotBlank(), compact = true, onClick = { clipboard.setText(AnnotatedString(displayAddress)) })
                            SendButton("SHARE", Modifier.weight(1f), tone = "ghost", enabled = displayAddress.isNotBlank(), compact = true, onClick = { onShare(displayAddress) })
                        }
                    }
                }
                Text(
                    "${if (robinhood) "ROBINHOOD" else "SOLANA"} ONLY · ANYTHING ELSE SENT HERE IS GONE, NOT DELAYED",
                    color = RT.blood,
                    style = monoPx(7, letterSpacing = 0.06f),
                    modifier = Modifier.fillMaxWidth().padding(top = deckDp(6)),
                )
            }
            // An error message takes precedence, and the working message shows only when there is
            // no error.
            if (errorMessage != null) {
                Spacer(Modifier.height(deckDp(8)))
                AccentPanel(RT.blood, "DIDN'T WORK", errorMessage)
            } else if (workingMessage != null) {
                Spacer(Modifier.height(deckDp(8)))
                AccentPanel(RT.cyan, "WORKING", workingMessage)
            }
            // Grant card once landed, a preview row before that.
            if (twoStep || !showGrant) {
                if (phase == FundPhase.LANDED) {
                    GrantCard(granted = grantActive, onGrant = onGrant, onSkip = onSkip)
                } else {
                    GrantPreviewRow()
                }
            }
            // The skip button stays until funds land. After that, GrantCard carries onSkip.
            if (twoStep && phase != FundPhase.LANDED) {
                Spacer(Modifier.height(deckDp(8)))
                SendButton("SKIP FOR NOW", tone = "ghost", compact = true, onClick = onSkip)
            }
            PastNote(
                "BUTTER NEVER HOLDS YOUR SOL — LANVIRA EMBEDDED WALLET. CHIPS DO NOT AUTO-DEBIT ANOTHER APP.",
            )
        }
    }
}
