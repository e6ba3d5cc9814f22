package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// The bridge form: route bar, amount entry, quote summary, fee rows and review button.
@Composable
fun TunnelScreen(
    fromChain: String, fromBalance: String,
    toChain: String, toBalance: String,
    swappable: Boolean,
    balance: Double,
    quote: Map<String, String>?, quoting: Boolean, note: String?,
    amount: String, onAmount: (String) -> Unit,
    priceUsd: Double?,
    onSwap: () -> Unit,
    onReview: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(
            Modifier.fillMaxWidth()
                .padding(horizontal = Space.screen)
                .padding(top = 11.deckDp()),
        ) {
            // Route bar: from -> to and the balance you have on each.
            val rail = RoundedCornerShape(11.deckDp())
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 9.deckDp())
                    .clip(rail).background(RT.pit).border(1.dp, RT.rail, rail)
                    .padding(horizontal = 10.deckDp(), vertical = 8.deckDp()),
                horizontalArrangement = Arrangement.spacedBy(8.deckDp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(chainBadge(fromChain), color = chainColor(fromChain), style = 7.5.monoPx(letterSpacing = 0.11f))
                    Text(fromBalance, color = RT.ink, maxLines = 1, style = 13.displayPx(FontWeight.Bold))
                }
                Text(
                    "→",
                    modifier = if (swappable) Modifier.clickable(onClick = onSwap) else Modifier,
                    color = if (swappable) RT.butter else RT.butter.copy(alpha = 0.45f),
                    style = 15.displayPx(FontWeight.Bold),
                )
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    Text(chainBadge(toChain), color = chainColor(toChain), style = 7.5.monoPx(letterSpacing = 0.11f))
                    Text(toBalance, color = RT.ink, maxLines = 1, style = 13.displayPx(FontWeight.Bold))
                }
            }

            H6Money("HOW MUCH GOES THROUGH · OF $fromBalance")

            // Remember both the raw text and the unit it means. The unit belongs
            // to the toggle, not to the value.
            var text by remember(amount) { mutableStateOf(amount) }
            var usd by remember { mutableStateOf(false) }

            // The field text is read in whichever unit the toggle shows. Zero, negative or
            // unparsable input gives no native amount.
            val parsed = text.toDoubleOrNull()
            val quotedNative: Double? = when {
                parsed == null || parsed <= 0.0 -> null
                !usd -> parsed
                // USD is turned into native units by dividing by the price. For example, 50 USD at
                // a price of 2000 gives 0.025.
                priceUsd != null && priceUsd > 0.0 -> parsed / priceUsd
                else -> null // USD with no price cannot be converted.
            }
            // This check is always made in native units. With no parsed amount it counts as 0, so
            // an empty field never shows as over the balance.
            val overBalance = (quotedNative ?: 0.0) > balance

            // This is the highlighted preset. Typing in the field clears it.
            var percent by remember { mutableStateOf<Int?>(null) }

            // Hands a native amount to onAmount.
            fun commit(n: Double) {
                onAmount(fmtInput(n))
            }

            // A preset always switches back to native units, so the field text matches what is
            // committed. For example, 25% of a balance of 2.0 gives 0.5.
            PctRow(selected = percent, onPercent = { p ->
                val n = balance * p / 100.0
                usd = false; percent = p; text = fmtNative6(n); commit(n)
            })

            // One field, in the unit you picked. Its hint says what it means in the
            // other unit.
            AmountField(
                text,
                if (usd) "USD" else fromUnitOf(fromChain),
                quotedNative != null && !overBalance,
                when {
                    // The order of these branches matters. Typed USD with no price is caught
                    // first, before the general "no amount" hint. The later branches rely on
                    // quotedNative being non-null.
                    quotedNative == null && parsed != null && usd && priceUsd == null ->
                        "≈ — · NO PRICE"
                    quotedNative == null -> "≈ $— · TYPE AN AMOUNT"
                    // The grouped "%,.2f" is used only for display here. It is never written back
                    // into the field.
                    !usd -> "≈ ${if (priceUsd != null) "$" + "%,.2f".format(quotedNative * priceUsd) else "$—"}"
                    priceUsd != null -> "≈ ${fmtNative6(quotedNative)} ${fromUnitOf(fromChain)}"
                    else -> "≈ $—"
                },
                if (overBalance) "MORE THAN YOU HAVE" else "TAP DONE TO QUOTE",
                { text = it; percent = null },
                {
                    // Done commits only a positive native amount within the balance. A USD figure
                    // is never passed to onAmount.
                    val q = quotedNative
                    if (!overBalance && q != null) onAmount(fmtInput(q))
                },
                if (priceUsd != null) {
                    {
                        // Flipping the unit converts the text so it keeps the same quantity. When
                        // nothing parses, only the unit flips. Toggling never calls onAmount.
                        when {
                            quotedNative == null -> usd = !usd
                            usd -> {
                                usd = false
                                text = fmtNative6(quotedNative)
                            }
                            else -> {
                                usd = true
                                text = "%.2f".format(quotedNative * priceUsd)
                            }
                        }
                    }
                } else null,
                if (usd) "⇅ ${fromUnitOf(fromChain)}" else "⇅ USD",
            )

            // How much you have, and a shortcut to send all of it.
            Row(
                Modifier.fillMaxWidth().padding(top = 4.deckDp(), bottom = 9.deckDp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (overBalance) "MORE THAN YOU HAVE" else "AVAILABLE ${fmtNative6(balance)}",
                    color = if (overBalance) RT.blood else RT.ashDim,
                    style = 7.5.monoPx(letterSpacing = 0.08f),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "MAX", color = RT.cyan, style = 7.5.monoPx(letterSpacing = 0.11f),
                    modifier = Modifier.heightIn(min = Space.hit).wrapContentHeight().clickable {
                        // MAX behaves like the 100% preset: it switches to native units,
                        // highlights 100 and commits the full balance.
                        usd = false; percent = 100; text = fmtNative6(balance); commit(balance)
                    },
                )
            }

            // The receipt of the quote.
            H6Money("THE SUMS · QUOTED")
            val shape = RoundedCornerShape(10.deckDp())
            Column(
                Modifier.fillMaxWidth()
                    .clip(shape).background(RT.pit).border(1.dp, RT.rail, shape)
                    .padding(horizontal = 11.deckDp(), vertical = 7.deckDp()),
            ) {
                // The ellipsis shows only while a quote is loading and none is held yet.
                ARow("YOU SEND", quote?.get("you_send") ?: if (quoting) "…" else "—")
                ARow("ROUTE", "deBridge", RT.cyan)
                // A blank fee is shown as a dash, not as an empty value.
                ARow("THEIR FEE", quote?.get("their_fee")?.takeIf { !it.isBlank() } ?: "—", RT.ash)
                ARow("OUR FEE", "NONE", RT.gain)
                ARow("YOU RECEIVE", quote?.get("you_receive") ?: "—", RT.gain)
                ARow("TAKES", "2–8 MIN", RT.amber, true)
            }

            note?.let {
                Spacer(Modifier.height(8.deckDp()))
                Text(it, color = RT.blood, style = 7.5.monoPx())
            }

            PastNote("WE DO NOT MOVE YOUR FUNDS. YOU SIGN, THE BRIDGE DOES, AND NOBODY CAN REVERSE IT.")

            Spacer(Modifier.height(7.deckDp()))
            // Enabling depends on the committed amount, not the field text, so editing alone does
            // not enable it. An over-balance entry in the field still disables it, even before it
            // is committed.
            SendButton(
                label = if (quoting) "QUOTING…" else "REVIEW AND SIGN",
                enabled = !quoting && quote != null && !overBalance &&
                    (amount.toDoubleOrNull() ?: 0.0) > 0.0,
                onClick = onReview,
            )
            Spacer(Modifier.height(20.deckDp()))
        }
    }
}
