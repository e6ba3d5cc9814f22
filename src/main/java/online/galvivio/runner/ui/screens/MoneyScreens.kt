/*
 * Renders the money screens with Jetpack Compose: withdrawal signing and history, the cash-out and
 * bridge-progress states, the bridge amount form and the stash funding screen. All of them are
 * built from shared private widgets such as a header, label-value rows, gradient buttons, a QR
 * renderer and an amount field. Values and labels come in as parameters and user actions leave
 * through callback lambdas. Only local UI state, such as toggles and the raw text of an amount, is
 * held with remember. The bridge form and the stash screen keep that raw text next to a USD toggle
 * and convert USD to native units through a passed-in price before handing anything back. The
 * withdrawal history is the only screen that loads its own data, once on entry and on the IO
 * dispatcher.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.net.WithdrawApi
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import java.util.Locale
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import online.galvivio.runner.net.StashFund
import online.galvivio.runner.ui.theme.dotGlow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.outerGlow

/**
 * Screen header. The value passed as right is stacked under the title in the same Column rather
 * than placed beside it, and rightColor tints only that second, larger line.
 */
@Composable
private fun MoneyHeader(title: String, right: String, rightColor: androidx.compose.ui.graphics.Color = RT.ink) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.screen).padding(top = deckDp(5), bottom = deckDp(10)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            // Each header line is limited to one line, so a long title or value is clipped instead
            // of wrapping and pushing the content below it down.
            Text(title, color = RT.ash, maxLines = 1, style = monoPx(10.5))
            Text(right, color = rightColor, maxLines = 1, style = displayPx(18, FontWeight.Bold))
        }
    }
}

/**
 * Label-value row used by every receipt-style block in this file. The caller passes last = true
 * only for the final row of a group, which suppresses the divider so the group does not end on a
 * rule.
 */
@Composable
private fun ARow(label: String, value: String, valueColor: androidx.compose.ui.graphics.Color = RT.ink, last: Boolean = false) {
    Column {
        Row(Modifier.fillMaxWidth().padding(vertical = deckDp(6)), verticalAlignment = Alignment.CenterVertically) {
            // The label takes all leftover width through weight(1f), so the value sits at its
            // natural width against the right edge.
            Text(label, color = RT.ash, style = monoPx(9.5, spacing = 0.05f), modifier = Modifier.weight(1f))
            // The value is held to one line, so an over-long value is clipped rather than wrapped
            // under the label.
            Text(value, color = valueColor, maxLines = 1, style = displayPx(12.5, FontWeight.Bold))
        }
        // Thin divider below every row except the last one
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1F93A9C4)))
    }
}

// ── Small money widgets ──────────────────────────────────────────────────────

@Composable
private fun StepRow(number: Int, title: String, subtitle: String, state: String) {
    // The state string picks the look. "done" gives a filled check circle, "now" gives a butter
    // outline and number, and every other string gives a rail outline with a dimmed number.
    val done = state == "done"
    // Example: a state of "later" draws like "wait" in the circle, but its title stays in ink,
    // because only the exact string "wait" dims the title.
    val now = state == "now"
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = deckDp(6)),
            horizontalArrangement = Arrangement.spacedBy(deckDp(9)),
            verticalAlignment = Alignment.Top
        ) {
            // Clipping comes before the background so the gain fill is round. Done steps get no
            // border, while the others get a 1 dp circle border that is butter only for the
            // current step.
            Box(
                modifier = Modifier.size(deckDp(18))
                    .clip(CircleShape)
                    .background(if (done) RT.gain else Color.Transparent)
                    .then(if (done) Modifier else Modifier.border(1.dp, if (now) RT.butter else RT.rail, CircleShape)),
                contentAlignment = Alignment.Center
            ) {
                // A done step shows a check mark in a dark color on the green fill. Otherwise the
                // step number is drawn in butter for "now" or dimmed ash for any other state.
                Text(
                    text = if (done) "✓" else "$number",
                    color = if (done) Color(0xFF080D15) else if (now) RT.butter else RT.ashDim,
                    style = monoPx(8)
                )
            }
            // The text column takes the rest of the row width, so long titles wrap inside it
            // instead of overlapping the circle.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (state == "wait") RT.ashDim else RT.ink,
                    style = displayPx(11.5, FontWeight.Bold)
                )
                // The subtitle is capped at two lines, so a long hint such as a signature line
                // cannot grow the step row without bound.
                Text(
                    subtitle,
                    maxLines = 2,
                    color = RT.ashDim,
                    style = monoPx(7.5)
                )
            }
        }
        // Unlike ARow, the divider here is unconditional, so a list of steps also ends with a
        // rule.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1F93A9C4)))
    }
}

/**
 * Full-width pill button used by every screen here. The tone "butter", "pink" or "green" selects a
 * horizontal gradient, while "ghost" and any other string fall to a transparent brush. compact
 * shrinks the vertical padding and the font.
 */
@Composable
private fun SendButton(
    label: String,
    modifier: Modifier = Modifier,
    tone: String = "butter",
    enabled: Boolean = true,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The same rounded shape is reused for the clip and the border so the outline follows the
    // clipped corners.
    val shape = RoundedCornerShape(deckDp(9))
    // An unknown tone gets a transparent brush, yet it still uses the dark label color below,
    // because only "ghost" changes the text color.
    val brush = when (tone) {
        "butter" -> Brush.horizontalGradient(listOf(Color(0xFFFFD873), Color(0xFFF5B82E)))
        "pink"   -> Brush.horizontalGradient(listOf(Color(0xFFFF6FA8), Color(0xFFFF3D8B)))
        "green"  -> Brush.horizontalGradient(listOf(Color(0xFF5CF5A6), Color(0xFF20E37C)))
        else     -> Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
    }
    // Ghost buttons keep ash text even when disabled, so their disabled state shows only through
    // the blocked click.
    val textColor = when {
        // Ghost text is ash whether or not the button is enabled.
        tone == "ghost" -> RT.ash
        // Disabled non-ghost buttons switch to dimmed text, which pairs with the pit2 fill applied
        // in the modifier chain.
        !enabled        -> RT.ashDim
        else            -> Color(0xFF0B0508)
    }
    // Order matters in this chain. The clip precedes the backgrounds so fills follow the corners.
    // A disabled non-ghost button gets a rail border and a pit2 background drawn after the
    // gradient, which covers it. clickable sits before the padding so the whole padded box, at
    // least Space.hit tall, takes the tap.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .clip(shape)
            .then(if (tone != "ghost") Modifier.background(brush) else Modifier)
            .then(
                if (tone == "ghost" || !enabled) Modifier.border(1.dp, RT.rail, shape) else Modifier,
            )
            .then(if (!enabled && tone != "ghost") Modifier.background(RT.pit2) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = deckDp(if (compact) 9 else 12)),
        contentAlignment = Alignment.Center,
    ) {
        // Label size follows compact: 12 for compact buttons and 14.5 otherwise, always bold
        // display type.
        Text(
            label,
            color = textColor,
            style = displayPx(if (compact) 12 else 14.5, FontWeight.Bold),
        )
    }
}

// ── past note ──────────────────────────────────────────────────────────────
@Composable
private fun PastNote(label: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Center) {
    // The caller's modifier comes first, and full width plus a top gap are appended. Centered
    // alignment is the default, but a caller can pass another TextAlign.
    Text(
        label,
        modifier = modifier.fillMaxWidth().padding(top = deckDp(8)),
        color = RT.ashDim,
        textAlign = align,
        style = monoPx(7.5, tracking = 0.05f),
    )
}

// ── accent panel ───────────────────────────────────────────────────────────
@Composable
private fun AccentPanel(
    color: Color,
    title: String,
    body: String,
    bold: Boolean = true,
    children: (@Composable () -> Unit)? = null,
) {
    // Tinted notice box. The single color sets the title color, a 9 % alpha fill and a 40 % alpha
    // border.
    val shape = RoundedCornerShape(deckDp(10))
    // The clip comes before the background, and the border shares the shape, so tint and outline
    // both follow the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color.copy(alpha = 0.09f))
            .border(1.dp, color.copy(alpha = 0.40f), shape)
            .padding(horizontal = deckDp(11), vertical = deckDp(9)),
    ) {
        // With bold = false the title becomes small tracked mono instead of bold display, as the
        // tunnel notice uses.
        Text(
            title,
            color = color,
            style = if (bold) displayPx(12, FontWeight.Bold) else monoPx(7.5, tracking = 0.11f),
        )
        // A small fixed gap separates title and body in both title styles.
        Spacer(Modifier.height(deckDp(3)))
        // Passing TextUnit.Unspecified leaves the line height to the monoPx style.
        Text(body, color = RT.ash, lineHeight = TextUnit.Unspecified, style = monoPx(10.5))
        // Optional extra content is drawn inside the same padded, tinted column after the body, so
        // it inherits the panel frame.
        children?.invoke()
    }
}

// Small mono badge button for selecting a chain; tinted and outlined in its color when highlighted.
@Composable
private fun ChainBadge(
    label: String,
    color: Color,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Fully rounded pill shape for the badge, shared by the clip and the border.
    val shape = RoundedCornerShape(deckDp(20))
    // Highlighting changes only the 12 % fill and the border color, while the label always keeps
    // the badge color. The badge stays clickable when already highlighted, so tapping it just
    // reassigns the same choice.
    Box(
        modifier = modifier
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(if (highlighted) color.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (highlighted) color else RT.rail, shape)
            .clickable(onClick = onClick)
            .padding(vertical = deckDp(3)),
        contentAlignment = Alignment.Center,
    ) {
        // One line only, so a long chain label is clipped inside the pill.
        Text(label, color = color, maxLines = 1, style = monoPx(7.5, tracking = 0.11f))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// QR code renderer (ZXing). Shows a placeholder when encoding fails.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun QrCode(text: String, sizeDp: Int) {
    // Target size in layout units, later converted to device pixels for the bitmap.
    val size = deckDp(sizeDp)
    // The bitmap is built in device pixels, with a floor of 64 so the code stays encodable and
    // readable on small sizes or low densities.
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(64)
    // Keyed on text and pixel size, so the costly encode runs again only when the address or the
    // density-derived size changes, and plain recompositions reuse the bitmap.
    val bitmap = remember(text, px) {
        // Any exception thrown while encoding or filling the bitmap turns into null, which selects
        // the placeholder below instead of crashing the screen.
        runCatching {
            // A margin of 0 removes the quiet border so the code fills the whole box, which
            // supplies its own padding. ErrorCorrectionLevel.M is medium redundancy.
            val hints = mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            )
            // Asking for px by px makes ZXing scale the modules to that size, so the matrix can be
            // read pixel for pixel in the loop below.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints)
            // ARGB_8888 stores a full 32-bit color per pixel.
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val ink = 0xFFEAF1FB.toInt()
            val screen = 0x0C1522
            // One setPixel call per pixel, with x as the outer loop. The cost grows with the
            // square of the side: a 234-pixel side means 54,756 calls. That work happens only on
            // the remember misses described above.
            for (x in 0 until px) for (y in 0 until px) {
                // Set modules get the light ink color and all other pixels get the screen value.
                bmp.setPixel(x, y, if (matrix[x, y]) ink else screen)
            }
            bmp.asImageBitmap()
        }.getOrNull()
    }
    // The fallback Box has the same size as the image, so an encoding failure does not shift the
    // surrounding layout.
    if (bitmap == null) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Text("QR UNAVAILABLE", color = RT.ashDim, style = monoPx(8))
        }
    } else {
        // contentDescription is null, so accessibility services treat the QR as decorative and the
        // address text beside it carries the meaning.
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(size))
    }
}

// Withdrawal confirmation sheet: the destination address, amount, fee and receive rows,
// an optional error, and the sign and cancel buttons.
@Composable
fun WithdrawSignScreen(
    chain: String,
    destination: String,
    amountLabel: String,
    networkFeeLabel: String,
    theyReceiveLabel: String,
    fromAddress: String?,
    signing: Boolean,
    errorMessage: String?,
    onSign: () -> Unit,
    onCancel: () -> Unit,
) {
    // Bottom arrangement in a full-size Column pins the sheet to the bottom edge and leaves the
    // space above it empty.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Bottom) {
        // bottom sheet with rounded top corners
        val sheetShape = RoundedCornerShape(topStart = deckDp(18), topEnd = deckDp(18))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(sheetShape)
                .background(RT.pit)
                .border(1.dp, RT.rail, sheetShape)
                .padding(horizontal = deckDp(15))
                .padding(top = deckDp(15), bottom = deckDp(19)),
        ) {
            // drag handle
            Box(
                Modifier
                    .padding(bottom = deckDp(9))
                    .width(deckDp(34))
                    .height(deckDp(4))
                    .clip(RoundedCornerShape(deckDp(3)))
                    .background(Color(0x7393A9C4))
                    .align(Alignment.CenterHorizontally)
            )
            // Title of the confirmation sheet. The destination box below is what the user is asked
            // to check.
            Text("CONFIRM THE ADDRESS", color = RT.ink, style = displayPx(15, FontWeight.Bold))
            Spacer(Modifier.height(deckDp(2)))
            // The source address shows only its first four and last four characters around an
            // ellipsis, for example "AbCd…WxYz". A null fromAddress renders as a dash followed by
            // an ellipsis with nothing after it.
            Text(
                "LANVIRA \u00b7 ${chain.uppercase()} \u00b7 SIGNING FROM ${fromAddress?.take(4) ?: "\u2014"}" +
                    "\u2026${fromAddress?.takeLast(4) ?: ""}",
                color = RT.ashDim, style = monoPx(7.5),
            )

            Spacer(Modifier.height(deckDp(11)))
            // Blood-tinted frame around the destination. The address inside is printed in full,
            // without shortening, so every character can be compared.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(deckDp(10)))
                    .background(RT.blood.copy(alpha = 0.08f))
                    .border(1.dp, RT.blood.copy(alpha = 0.4f), RoundedCornerShape(deckDp(10)))
                    .padding(horizontal = deckDp(12), vertical = deckDp(10)),
            ) {
                Text("SENDING TO", color = RT.blood, style = monoPx(7, letterSpacing = 0.12f))
                Spacer(Modifier.height(deckDp(5)))
                // No maxLines here, so a long address wraps over several lines instead of being
                // clipped.
                Text(destination, color = RT.ink, style = monoPx(12))
            }

            // The amount, fee and receive rows go in a darker framed block below the destination
            // box.
            Spacer(Modifier.height(deckDp(10)))
            // Amount / fee / receive
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(deckDp(10)))
                    .background(Color(0xFF080D15))
                    .border(1.dp, RT.rail, RoundedCornerShape(deckDp(10)))
                    .padding(horizontal = deckDp(12), vertical = deckDp(8)),
            ) {
                // The amount label keeps the default ink color.
                ARow("AMOUNT", amountLabel)
                // The fee is dimmed to ash.
                ARow("NETWORK FEE", networkFeeLabel, RT.ash)
                // The received amount is drawn in the gain color, and last = true drops the
                // divider after the final row.
                ARow("THEY RECEIVE", theyReceiveLabel, RT.gain, true)
            }

            // Shown whenever a message is present, including while signing, so a previous error
            // stays visible until the caller clears it.
            if (errorMessage != null) {
                Spacer(Modifier.height(deckDp(8)))
                Text(errorMessage, color = RT.blood, style = monoPx(7.5))
            }

            // Fixed gap between the receipt block or the error and the buttons.
            Spacer(Modifier.height(deckDp(11)))
            // While signing is true the label switches to the ellipsis form and the button is
            // disabled, so onSign cannot fire again until the caller clears the flag.
            SendButton(
                label = if (signing) "SIGNING\u2026" else "SIGN AND SEND",
                tone = "pink", enabled = !signing, onClick = onSign,
            )
            // Spacing between the sign and cancel buttons.
            Spacer(Modifier.height(deckDp(6)))
            // Cancel is also disabled during signing, so neither callback can run while a
            // signature is in progress.
            SendButton("CANCEL", tone = "ghost", enabled = !signing, onClick = onCancel)

            // Fixed warning under the buttons, centered by PastNote's default alignment.
            PastNote("A SENT WITHDRAWAL CANNOT BE RECALLED BY ANYONE.")
        }
    }
}

/**
 * Withdrawal history. rows == null means still loading, an empty list means nothing to show or a
 * failed load, and err carries a message only after a failure.
 */
@Composable
fun WithdrawalsScreen(onBack: () -> Unit) {
    // Starts as null so the header can show "…" and both the empty message and the list stay blank
    // until the load finishes.
    var rows by remember { mutableStateOf<List<WithdrawApi.Withdrawal>?>(null) }
    // Set only in the failure branch and cleared on success.
    var err by remember { mutableStateOf<String?>(null) }

    // Loads the history once; a failure leaves an empty list and a trimmed error message.
    LaunchedEffect(Unit) {
        // withdrawalHistory() runs on Dispatchers.IO. withContext returns its result to the
        // effect's own coroutine, so the state writes below happen back on the composition's
        // dispatcher.
        val r = withContext(Dispatchers.IO) { withdrawalHistory() }
        // Success stores the list and clears any earlier error text.
        r.onSuccess {
            rows = it
            err = null
        }
        // On failure the list becomes empty rather than staying null, which ends the loading state
        // and brings up the message block.
        r.onFailure {
            rows = emptyList()
            // The message is cut to 140 characters. A failure with a null message leaves err null,
            // so the screen shows the same "NOTHING HAS LEFT YET" text as a truly empty history.
            err = it.message?.take(140)
        }
    }

    // Top-aligned column: header, then the optional message, then the list filling the rest of the
    // height.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The count is the loaded list size, for example "3 ALL TIME". It is "…" only while rows
        // is still null.
        MoneyHeader("WITHDRAWALS", rows?.let { "${it.size} ALL TIME" } ?: "…")

        // The comparison with true is false for null, so the message block appears only after
        // loading finishes with no rows and never during loading.
        if (rows?.isEmpty() == true) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.screen, vertical = deckDp(26)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The error text takes priority over the empty-state text and is drawn in blood,
                // while the empty-state text uses dimmed ash.
                Text(
                    err ?: "NOTHING HAS LEFT YET",
                    color = if (err != null) RT.blood else RT.ashDim,
                    style = monoPx(9, letterSpacing = 0.1f),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // weight(1f) gives the list all the height left under the header and message. Only visible
        // rows are composed.
        LazyColumn(Modifier.weight(1f).padding(horizontal = Space.screen)) {
            // A null list is replaced with an empty one, so while loading the LazyColumn renders
            // only the trailing spacer.
            items(rows ?: emptyList<WithdrawApi.Withdrawal>()) { w ->
                WithdrawalRow(w)
            }
            // Trailing gap so the last card is not flush with the bottom edge.
            item { Spacer(Modifier.height(Space.cardGap)) }
        }
    }
}

// Withdrawal row of the money screens: one row per withdrawal with its amount, chain,
// date, status and signature, where a tap copies the signature.
@Composable
private fun WithdrawalRow(w: WithdrawApi.Withdrawal) {
    // Captured during composition, because the click lambda below runs outside composition and
    // cannot read a CompositionLocal.
    val handle = LocalClipboardManager.current
    val shape = RoundedCornerShape(deckDp(10))
    // Bottom padding comes before the clip, so the gap between cards lies outside the rounded
    // frame.
    Column(
        Modifier.fillMaxWidth()
            .padding(bottom = deckDp(8))
            .clip(shape).background(RT.pit)
            .border(1.dp, RT.rail, shape)
            .padding(horizontal = deckDp(11), vertical = deckDp(9)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A missing amount shows a dash. Otherwise the raw value goes through fmtAmount,
                // which picks the divisor and unit from this withdrawal's chain.
                Text(
                    w.amountLamports?.let { fmtAmount(it, w.chain) } ?: "—",
                    color = RT.ink, style = displayPx(13, FontWeight.Bold),
                )
                // The timestamp keeps its first 16 characters with 'T' replaced by a space, so a
                // date-T-time string is cut down to the minute. A null timestamp shows a dash.
                Text(
                    w.chain.uppercase() + " · " +
                        (w.createdAt?.take(16)?.replace('T', ' ') ?: "—"),
                    color = RT.ashDim, style = monoPx(7),
                )
            }
            // Status color: pending withdrawals are amber, a status equal to "landed" in any
            // letter case is gain, and every other status is blood.
            val dot = when {
                w.isPending() -> RT.amber
                w.status.lowercase() == "landed" -> RT.gain
                else -> RT.blood
            }
            // The status text is uppercased as it is, with no mapping of the values.
            Text(w.status.uppercase(), color = dot, style = monoPx(6.5, tracking = 0.11f))
        }
        // The signature row exists only when a signature is present, so unsigned withdrawals end
        // after the status line.
        w.signature?.let { sig ->
            Spacer(Modifier.height(deckDp(6)))
            // Tapping anywhere in the row, the VIEW label included, copies the full signature
            // rather than the shortened form shown.
            Row(
                Modifier.clickable { handle.setText(AnnotatedString(sig)) },
                horizontalArrangement = Arrangement.spacedBy(deckDp(6)),
            ) {
                // Shortened to the first and last four characters around an ellipsis.
                Text(
                    "${sig.take(4)}…${sig.takeLast(4)}",
                    color = RT.cyan, style = monoPx(7.5),
                    modifier = Modifier.weight(1f),
                )
                Text("VIEW ↗", color = RT.cyan, style = monoPx(7.5))
            }
        }
    }
}

// Converts a raw on-chain amount to whole coins (18 decimals on robinhood, 9 otherwise)
// and drops trailing zeros.
private fun fmtAmount(raw: Long, chain: String): String {
    // Only the chain string "robinhood", in any case, uses 18 decimals. Every other chain,
    // including unknown ones, uses 9 decimals and SOL.
    val divisor = if (chain.lowercase() == "robinhood") 1e18 else 1e9
    val unit = if (chain.lowercase() == "robinhood") "ETH" else "SOL"
    // Locale.ROOT makes the decimal separator a dot, which the trims depend on. Trace:
    // 1_500_000_000 on solana gives 1.5, then "1.5000", then "1.5 SOL". A raw of 2_000_000_000
    // gives "2.0000", then "2.", then "2 SOL". Amounts under 0.00005 round to "0".
    return String.format(Locale.ROOT, "%.4f", raw / divisor).trimEnd('0').trimEnd('.') + " " + unit
}

/**
 * CASHED OUT — the cash-out is on its way.
 * Shows the chain + where it went + the transaction signature,
 * which can be copied to the clipboard.
 */
@Composable
fun CashedOutScreen(amountLabel: String, chain: String, destination: String, signature: String?, onBackToPit: () -> Unit) {
    // Read during composition for use by the copy click below.
    val cb = LocalClipboardManager.current
    // Centered column with side padding, so the whole confirmation floats in the middle of the
    // screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = deckDp(20)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Large emoji used as the hero icon.
        Text("💸", style = displayPx(36))
        Spacer(Modifier.height(deckDp(6)))
        Text(
            "ON ITS WAY",
            color = RT.gain,
            style = monoPx(9, letterSpacingEm = 0.16f),
        )
        // The amount label is shown as passed in, large and centered, so the caller decides its
        // format and unit.
        Text(
            amountLabel,
            color = RT.gain,
            style = displayPx(36, FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(deckDp(13)))
        val shape = RoundedCornerShape(deckDp(11))
        // Receipt frame for the chain, destination, signature and timing rows.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(RT.pit)
                    .border(1.dp, RT.rail, shape)
                    .padding(horizontal = deckDp(12), vertical = deckDp(10)),
        ) {
            // The chain name is simply uppercased, for example "solana" becomes "SOLANA".
            ARow("CHAIN", chain.uppercase())
            // The destination keeps its first six and last four characters around an ellipsis.
            ARow("TO", destination.take(6) + "…" + destination.takeLast(4))
            // The shortened signature carries a copy glyph, but this row is not clickable. Copying
            // happens through the hint text below the button.
            ARow(
                "SIGNATURE",
                signature?.let { it.take(4) + "…" + it.takeLast(4) + " ⧉" } ?: "—",
                valueColor = RT.cyan,
            )
            // Fixed text, drawn dimmed and closing the receipt.
            ARow("ARRIVES", "< 1 MIN", valueColor = RT.ash)
        }
        Spacer(Modifier.height(deckDp(13)))
        // Green gradient button that returns through onBackToPit.
        SendButton("BACK TO THE PIT", onClick = onBackToPit, tone = "green")
        // The copy hint appears only with a signature. Its click places the full signature, not
        // the shortened form, on the clipboard.
        if (signature != null) {
            Spacer(Modifier.height(deckDp(6)))
            Text(
                "TAP TO COPY THE SIGNATURE",
                color = RT.ashDim,
                style = monoPx(7.5, letterSpacingEm = 0.05f),
                modifier =
                    Modifier.clickable(
                        onClick = { cb.setText(AnnotatedString(signature)) },
                    ),
            )
        }
    }
}

// Screen shown while a transfer is on its way: header, status text, the three step rows,
// a notice panel and the back button.
@Composable
fun InTheTunnelScreen(amountLabel: String, elapsedLabel: String, signature: String?, onBackToPit: () -> Unit) {
    // Vertical scrolling lets the fixed stack of header, steps, panel and button fit small
    // screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The amount label sits in the header's larger second line.
        MoneyHeader("IN THE TUNNEL", amountLabel)
        Column(Modifier.fillMaxWidth().padding(horizontal = Space.screen)) {
            Column(Modifier.fillMaxWidth().padding(top = deckDp(4), bottom = deckDp(8)), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🕳️", style = displayPx(28))
                Text("ON ITS WAY", color = RT.ink, style = displayPx(18, FontWeight.Bold))
                // elapsedLabel is inserted as given, so the caller formats it, for example "3
                // MIN".
                Text("USUALLY 2–8 MINUTES · $elapsedLabel ELAPSED", color = RT.amber, style = monoPx(8, letterSpacingEm = 0.08f))
            }
            // With a signature the first step reads "Signature ABCD…WXYZ ⧉". Without one it reads
            // "Signed". The text is display-only on this screen.
            val signed = signature?.let { "Signature ${it.take(4)}…${it.takeLast(4)} ⧉" } ?: "Signed"
            // The three step states are fixed here: the first done, the second current, the third
            // waiting. This screen always shows the middle stage.
            StepRow(1, "Left Solana", signed, "done")
            StepRow(2, "With deBridge", "Waiting on their relayer", "now")
            StepRow(3, "Lands on Robinhood", "Nothing to do, it just appears", "wait")
            Spacer(Modifier.height(deckDp(9)))
            // bold = false renders the panel title as small tracked mono.
            AccentPanel(RT.amber, "YOU CAN CLOSE THE APP", "The bridge needs neither us nor you. We will push you when it lands, and your Solana balance is still yours meanwhile.", false)
            Spacer(Modifier.height(deckDp(8)))
            // Ghost-tone button, unlike the green one on the cash-out screen.
            SendButton("BACK TO THE PIT", tone = "ghost", onClick = onBackToPit)
            Spacer(Modifier.height(deckDp(20)))
        }
    }
}

/* --------------------------------------------------------------------------
   THE TUNNEL · STUCK
   -------------------------------------------------------------------------- */

@Composable
fun TunnelStuckScreen(
    elapsedLabel: String,
    proof: String?,
    onProof: () -> Unit,
    onBridgeStatus: () -> Unit,
    onBackToPit: () -> Unit,
) {
    // Scrollable because the warning, the steps and the receipt box together can exceed the screen
    // height.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The header's second line reads "STUCK" and is colored amber through rightColor.
        MoneyHeader("THE TUNNEL", "STUCK", RT.amber)
        Column(Modifier.fillMaxWidth().padding(horizontal = Space.screen)) {
            Column(
                Modifier.fillMaxWidth().padding(top = deckDp(2), bottom = deckDp(7)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("⚠️", style = displayPx(26))
                // A hard line break splits the warning over two centered lines.
                Text(
                    "TAKING LONGER\nTHAN IT SHOULD",
                    style = displayPx(17, FontWeight.Bold),
                    color = RT.amber,
                    textAlign = TextAlign.Center,
                )
                // elapsedLabel is printed as given in front of the usual range.
                Text(
                    "$elapsedLabel · USUAL IS 2–8",
                    style = monoPx(8, tracking = 0.07f),
                    color = RT.ashDim,
                )
            }

            // The same elapsedLabel also fills the first step's subtitle, and the step states are
            // fixed as on the in-progress screen.
            StepRow(1, "Left Solana", "Confirmed $elapsedLabel ago", "done")
            StepRow(2, "With deBridge", "Not yet released", "now")
            StepRow(3, "Lands on Robinhood", "Not yet", "wait")

            Spacer(Modifier.height(deckDp(9)))
            val shape = RoundedCornerShape(deckDp(9))
            // Blood-tinted box explaining where the funds sit, followed by two tappable receipt
            // rows.
            Column(
                Modifier.fillMaxWidth()
                    .clip(shape)
                    .background(RT.blood.copy(alpha = 0.08f))
                    .border(1.dp, RT.blood.copy(alpha = 0.34f), shape)
                    .padding(horizontal = deckDp(10), vertical = deckDp(8)),
            ) {
                Text("WHERE YOUR MONEY IS", style = displayPx(12, FontWeight.Bold),
                     color = RT.blood)
                Spacer(Modifier.height(deckDp(3)))
                Text("It left your Solana wallet and is held by the deBridge contract. Not with Runner, and never was. We cannot release it, refund it or hurry it.",
                     style = monoPx(10.5), color = RT.ash)
                // Rule above the receipt rows.
                Spacer(Modifier.height(deckDp(6)))
                // Blood-tinted rule separating the explanation from the rows.
                Box(Modifier.fillMaxWidth().height(1.dp).background(RT.blood.copy(alpha = 0.25f)))
                // The whole row, wrapping an ARow, is the tap target, and it calls onProof even
                // when proof is null and only a dash is shown.
                Row(Modifier.fillMaxWidth().clickable { onProof() },
                    verticalAlignment = Alignment.Top) {
                    // The proof is shortened to four characters on each side with a copy glyph, or
                    // shown as a dash when it is missing.
                    val proofLabel = proof?.let { "${it.take(4)}…${it.takeLast(4)} ⧉" } ?: "—"
                    ARow("YOUR PROOF", proofLabel, RT.cyan)
                }
                // last is not set, so this final row still draws ARow's divider inside the box.
                Row(Modifier.fillMaxWidth().clickable { onBridgeStatus() },
                    verticalAlignment = Alignment.Top) { ARow("BRIDGE STATUS", "deBridge explorer ⧉", RT.cyan) }
            }

            Spacer(Modifier.height(deckDp(9)))
            SendButton("BACK TO THE PIT", onClick = onBackToPit, tone = "ghost")
            Spacer(Modifier.height(deckDp(20)))
        }
    }
}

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
    // The whole form scrolls, so the keyboard and the receipt can share small screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(
            Modifier.fillMaxWidth()
                .padding(horizontal = Space.screen)
                .padding(top = 11.deckDp()),
        ) {
            // Route bar: from -> to and the balance you have on each.
            val rail = RoundedCornerShape(11.deckDp())
            // Route bar: the source chain on the left, the arrow, and the target chain
            // right-aligned, each with its balance text.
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
                    // The badge text and color come from chainBadge and chainColor, which treat
                    // "solana" specially and every other chain alike.
                    Text(chainBadge(fromChain), color = chainColor(fromChain), style = 7.5.monoPx(letterSpacing = 0.11f))
                    Text(fromBalance, color = RT.ink, maxLines = 1, style = 13.displayPx(FontWeight.Bold))
                }
                // The arrow is clickable only when swappable is true. Otherwise it has no click
                // handler and is drawn in butter at 45 % alpha.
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

            // Section heading that repeats the source balance text.
            H6Money("HOW MUCH GOES THROUGH · OF $fromBalance")

            // Remember both the raw text and the unit it means. The unit belongs
            // to the toggle, not to the value.
            var text by remember(amount) { mutableStateOf(amount) }
            // Not keyed on amount, so the chosen unit survives when the caller pushes a new amount
            // and the text is reset.
            var usd by remember { mutableStateOf(false) }

            // Null for empty input or a lone ".", which the later checks treat as "no amount".
            val parsed = text.toDoubleOrNull()
            // The typed text is converted to the native unit. Example: with usd on, "30" at a
            // price of 150 gives 0.2. A zero or negative number gives null.
            val quotedNative: Double? = when {
                parsed == null || parsed <= 0.0 -> null
                !usd -> parsed
                // The price must be positive, so a zero price cannot cause a division by zero.
                priceUsd != null && priceUsd > 0.0 -> parsed / priceUsd
                else -> null // USD with no price cannot be converted.
            }
            // A null amount counts as 0.0, so an empty field is never over the balance. With a
            // balance of 1.0, typing 1.2 sets overBalance.
            val overBalance = (quotedNative ?: 0.0) > balance

            // Tracks which percent chip is lit. It is cleared whenever the user types, so a chip
            // never claims a value that was edited by hand.
            var percent by remember { mutableStateOf<Int?>(null) }

            // Hands a native amount to onAmount.
            fun commit(n: Double) {
                // The callback always receives native units at no more than six decimals. For
                // example 0.1234567 becomes "0.123457" and 2.5 becomes "2.5".
                onAmount(fmtNative6(n))
            }

            // A chip takes that percent of the balance, switches the field back to native units,
            // shows the value and commits it. Example: a balance of 2.0 at 75 % gives 1.5, shown
            // and committed as "1.5".
            PctRow(selected = percent, onSelect = { p ->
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
                    // The unconvertible case: a number typed in USD with no price at all.
                    quotedNative == null && parsed != null && usd && priceUsd == null ->
                        "≈ — · NO PRICE"
                    // Covers empty input, non-positive input and USD with a non-positive price.
                    quotedNative == null -> "≈ $— · TYPE AN AMOUNT"
                    // In native mode the hint shows the USD value when a price exists. Example:
                    // 0.5 at a price of 150 gives "≈ $75.00".
                    !usd -> "≈ ${if (priceUsd != null) "$" + "%,.2f".format(quotedNative * priceUsd) else "$—"}"
                    // In USD mode the hint shows the native equivalent, for example "≈ 0.2 SOL"
                    // for 30 USD at 150.
                    priceUsd != null -> "≈ ${fmtNative6(quotedNative)} ${fromUnitOf(fromChain)}"
                    else -> "≈ $—"
                },
                if (overBalance) "MORE THAN YOU HAVE" else "TAP DONE TO QUOTE",
                { text = it; percent = null },
                {
                    // Keyboard Done commits only a positive amount within the balance. Any other
                    // input leaves the committed amount unchanged.
                    val q = quotedNative
                    // A USD entry is rewritten to native first, so the caller never receives a USD
                    // figure. For example "30" at 150 becomes text "0.2" and onAmount("0.2").
                    if (!overBalance && q != null) {
                        usd = false; text = fmtNative6(q); commit(q)
                    }
                },
                if (priceUsd != null) {
                    {
                        // The unit toggle is passed only when a price exists, so without a price
                        // AmountField hides the tag and the field stays in native units.
                        when {
                            // With no convertible amount only the unit flips and the text stays as
                            // typed.
                            quotedNative == null -> usd = !usd
                            usd -> {
                                usd = false
                                // Switching from USD to native replaces the text with the
                                // converted native amount.
                                text = fmtNative6(quotedNative)
                            }
                            else -> {
                                usd = true
                                // Switching to USD writes two decimals with Locale.ROOT. Example:
                                // 0.2 at 150 becomes "30.00". Nothing is committed by toggling.
                                text = "%.2f".format(Locale.ROOT, quotedNative * priceUsd)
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
                // This line replaces the available balance with a blood warning whenever the typed
                // amount exceeds it.
                Text(
                    if (overBalance) "MORE THAN YOU HAVE" else "AVAILABLE ${fmtNative6(balance)}",
                    color = if (overBalance) RT.blood else RT.ashDim,
                    style = 7.5.monoPx(letterSpacing = 0.08f),
                    modifier = Modifier.weight(1f),
                )
                // MAX gets at least the touch height, and wrapContentHeight keeps the small text
                // vertically centered inside that area.
                Text(
                    "MAX", color = RT.cyan, style = 7.5.monoPx(letterSpacing = 0.11f),
                    modifier = Modifier.heightIn(min = Space.hit).wrapContentHeight().clickable {
                        // Same path as the 100 % chip: native mode, chip lit, full balance shown
                        // and committed.
                        usd = false; percent = 100; text = fmtNative6(balance); commit(balance)
                    },
                )
            }

            // The receipt of the quote.
            H6Money("THE SUMS · QUOTED")
            // Shared rounded shape for the receipt box's clip and border.
            val shape = RoundedCornerShape(10.deckDp())
            Column(
                Modifier.fillMaxWidth()
                    .clip(shape).background(RT.pit).border(1.dp, RT.rail, shape)
                    .padding(horizontal = 11.deckDp(), vertical = 7.deckDp()),
            ) {
                // Quote values are read by key. While quoting and before a quote arrives this row
                // shows "…", and otherwise a dash.
                ARow("YOU SEND", quote?.get("you_send") ?: if (quoting) "…" else "—")
                // The route and our fee are fixed texts, not taken from the quote.
                ARow("ROUTE", "deBridge", RT.cyan)
                // A blank fee string is treated like a missing one and shows a dash.
                ARow("THEIR FEE", quote?.get("their_fee")?.takeIf { !it.isBlank() } ?: "—", RT.ash)
                ARow("OUR FEE", "NONE", RT.gain)
                // The received amount comes straight from the quote's "you_receive" entry.
                ARow("YOU RECEIVE", quote?.get("you_receive") ?: "—", RT.gain)
                // last = true ends the receipt without a divider.
                ARow("TAKES", "2–8 MIN", RT.amber, true)
            }

            // An optional note from the caller is drawn in blood under the receipt.
            note?.let {
                Spacer(Modifier.height(8.deckDp()))
                Text(it, color = RT.blood, style = 7.5.monoPx())
            }

            PastNote("WE DO NOT MOVE YOUR FUNDS. YOU SIGN, THE BRIDGE DOES, AND NOBODY CAN REVERSE IT.")

            Spacer(Modifier.height(7.deckDp()))
            // Enabling uses the caller's committed amount rather than the local text, so typing
            // without Done, a chip or MAX does not count. A quote must exist, no quote may be in
            // flight and the local text must not exceed the balance.
            SendButton(
                label = if (quoting) "QUOTING…" else "REVIEW AND SIGN",
                enabled = !quoting && quote != null && !overBalance &&
                    (amount.toDoubleOrNull() ?: 0.0) > 0.0,
                onClick = onReview,
            )
            // Bottom gap at the end of the scroll content.
            Spacer(Modifier.height(20.deckDp()))
        }
    }
}

// ── helpers ──────────────────────────────────────────────────────────────────

/** Native-token amount at up to 6 dp, trailing zeros and dot trimmed. */
private fun fmtNative6(v: Double): String =
    "%.6f".format(Locale.ROOT, v).trimEnd('0').trimEnd('.')

/**
 * Only "solana", in any letter case, is drawn in gain. Every other chain string gets cyan.
 */
@Composable
private fun chainColor(chain: String) =
    if (chain.lowercase() == "solana") RT.gain else RT.cyan

/** Ribbon stamp per chain: RH or SOLANA. */
private fun chainBadge(chain: String): String =
    if (chain.lowercase() == "solana") "◎ SOLANA" else "▲ RH"
/** Unit of the spendable side. */
private fun fromUnitOf(chain: String): String =
    if (chain.lowercase() == "solana") "SOL" else "ETH"

// ── AMOUNT CHIPS ─────────────────────────────────────────────────────────────

/** Preset / choice chip. [label] is shown as given; [filled] highlights the
 *  chip in butter; [enabled] gates clicks and dims the label when false. */
@Composable
private fun AmountChipMoney(label: String, filled: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Rounded shape shared by the chip's clip and border.
    val shape = RoundedCornerShape(deckDp(9))
    // A disabled chip keeps its fill and border and only dims its label, and clickable(enabled =
    // false) drops the taps.
    Box(
        modifier
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(
                if (filled) RT.butter.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f)
            )
            .border(1.dp, if (filled) RT.butter else RT.rail, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = deckDp(4), vertical = deckDp(8)),
        contentAlignment = Alignment.Center,
    ) {
        // Label kept to one line in bold display type.
        Text(label, color = if (enabled) RT.ink else RT.ashDim, maxLines = 1, style = displayPx(13, FontWeight.Bold))
    }
}

/** Small dimmed section heading. */
@Composable
private fun H6Money(t: String) = Text(
    t,
    style = monoPx(8.5, letter = 0.20f),
    color = RT.ashDim,
    modifier = Modifier.padding(top = deckDp(13), bottom = deckDp(8)),
)

/** The 25/50/75/100% selector. */
@Composable
private fun PctRow(selected: Int?, onSelect: (Int) -> Unit) {
    // Four equal-width chips in a row with a small gap between them and a small margin beneath.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = deckDp(6)),
        horizontalArrangement = Arrangement.spacedBy(deckDp(5))
    ) {
        // The percentages are fixed. A chip is lit only when selected equals its value, so null
        // lights none.
        listOf(25, 50, 75, 100).forEach { p ->
            val on = selected == p
            val shape = RoundedCornerShape(deckDp(6))
            // weight(1f) makes each of the four chips share the row width equally, with the
            // minimum touch height.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = Space.hit)
                    .clip(shape)
                    .background(if (on) RT.butter.copy(alpha = .12f) else Color(0x05FFFFFF))
                    .border(1.dp, if (on) RT.butter else RT.rail, shape)
                    .clickable { onSelect(p) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "$p%",
                    color = if (on) RT.butter else RT.ash,
                    maxLines = 1,
                    style = monoPx(7.5, letterSpacing = .1f)
                )
            }
        }
    }
}

/**
 * Key on the left and value on the right, pushed apart by SpaceBetween. A null valueStyle falls
 * back to monoPx(8.8).
 */
@Composable
private fun InfoRow(key: String, value: String, valueStyle: TextStyle? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = deckDp(2)),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(key, color = RT.ash, style = monoPx(8.2, letterSpacing = .04f))
        Text(value, color = RT.paper, style = valueStyle ?: monoPx(8.8))
    }
}

/**
 * Small tinted stat box in which one color drives the 5 % fill, the 28 % border and the value
 * text.
 */
@Composable
private fun MiniStat(key: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(deckDp(6)))
            .background(color.copy(alpha = .05f))
            .border(1.dp, color.copy(alpha = 0.28f), RoundedCornerShape(deckDp(6)))
            .padding(vertical = deckDp(5), horizontal = deckDp(7))
    ) {
        Text(key, color = RT.ghost, style = monoPx(6.8, letterSpacing = .1f))
        // The value is one line with an ellipsis, so long numbers are cut visibly instead of
        // clipped.
        Text(
            value,
            color = color,
            style = monoPx(10.0, FontWeight.Bold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Amount input: a bordered row with a text field, footnote, optional tag and note pill,
// and two captions beneath it.
@Composable
private fun AmountField(
    value: String,
    footnote: String,
    highlighted: Boolean,
    leftCaption: String,
    rightCaption: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
    onTagClick: (() -> Unit)? = null,
    tagText: String = "⇅ USD",
    note: String? = null,
    noteActive: Boolean = false,
    onNoteClick: () -> Unit = {},
) {
    // Layout: a bordered row with the text field, the unit footnote, an optional unit tag and an
    // optional note pill, then a row of two captions. The border turns butter when highlighted is
    // true.
    Column(Modifier.fillMaxWidth()) {
        // Minimum height plus vertical centering keeps the pills and the text aligned while the
        // field stays one line.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.deckDp())
                .clip(RoundedCornerShape(10.deckDp()))
                .background(RT.pit)
                .border(
                    1.dp,
                    if (highlighted) RT.butter.copy(alpha = 0.55f) else RT.rail,
                    RoundedCornerShape(10.deckDp())
                )
                .padding(start = 11.deckDp(), top = 7.deckDp(), end = 8.deckDp(), bottom = 7.deckDp()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.deckDp())
        ) {
            // The input itself — a real focusable field with a decimal keypad.
            Box(Modifier.weight(1f), Alignment.CenterStart) {
                // The placeholder "0" is drawn in the same Box underneath the field and disappears
                // as soon as any character is typed.
                if (value.isEmpty()) Text("0", color = RT.ashDim, maxLines = 1, style = displayPx(22, FontWeight.Bold))
                // The field stores nothing itself. Each edit is cleaned and then sent to
                // onValueChange, and the caller must feed the result back through value.
                BasicTextField(
                    value = value,
                    onValueChange = { raw ->
                        // Keep only digits and a single dot.
                        var s = raw.filter { it.isDigit() || it == '.' }
                        val dot = s.indexOf('.')
                        if (dot >= 0) {
                            // Only the first dot is kept and later dots are dropped. Example:
                            // "1.2.3a" filters to "1.2.3", then becomes "1." plus "23", which is
                            // "1.23". A leading dot such as ".5" is allowed through.
                            s = s.substring(0, dot + 1) + s.substring(dot + 1).filter { it.isDigit() }
                        }
                        onValueChange(s.take(18))
                    },
                    textStyle = displayPx(22, FontWeight.Bold)
                        .copy(color = RT.ink),
                    cursorBrush = SolidColor(RT.butter),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onDone() }),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The footnote names the unit the typed text is in, for example "USD" or "SOL".
            Text(footnote, color = RT.ash, maxLines = 1, style = monoPx(9, spacing = 0.10f))
            // The tag appears only when a click handler is given. Both callers pass null when
            // there is no price, which hides the unit toggle.
            if (onTagClick != null) {
                Box(
                    Modifier
                        .heightIn(min = Space.hit)
                        .clip(RoundedCornerShape(6.deckDp()))
                        .border(1.dp, RT.cyan.copy(alpha = 0.4f), RoundedCornerShape(6.deckDp()))
                        .clickable { onTagClick() }
                        .padding(horizontal = 7.deckDp()),
                    Alignment.Center
                ) {
                    Text(tagText, color = RT.cyan, maxLines = 1, style = monoPx(7.5, spacing = 0.08f))
                }
            }
            // Optional note pill, clickable only while active.
            if (note != null) {
                // The pill gets the butter gradient and dark text only while noteActive is true.
                // Otherwise it has a faint fill and dimmed text and ignores taps.
                Box(
                    Modifier
                        .heightIn(min = Space.hit)
                        .clip(RoundedCornerShape(7.deckDp()))
                        .then(
                            if (noteActive)
                                Modifier.background(
                                    Brush.horizontalGradient(
                                        listOf(Color(0xFFFFD873), Color(0xFFF5B82E))
                                    )
                                )
                            else Modifier.background(Color(0x0FFFFFFF))
                        )
                        .clickable(enabled = noteActive) { onNoteClick() }
                        .padding(horizontal = 10.deckDp()),
                    Alignment.Center
                ) {
                    // One line only, so a long note such as a full signature is clipped inside the
                    // pill.
                    Text(
                        note,
                        color = if (noteActive) Color(0xFF0B0508) else RT.ashDim,
                        maxLines = 1,
                        style = displayPx(11, FontWeight.Bold)
                    )
                }
            }
        }
        // Captions under the field.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.deckDp()),
            horizontalArrangement = Arrangement.spacedBy(8.deckDp()),
            verticalAlignment = Alignment.Top
        ) {
            // The left caption takes the spare width and wraps freely.
            Text(
                leftCaption,
                color = RT.ashDim,
                style = monoPx(7, spacing = 0.06f),
                modifier = Modifier.weight(1f)
            )
            // The right caption is capped at two lines.
            Text(rightCaption, color = RT.ashDim, maxLines = 2, style = monoPx(7, spacing = 0.06f))
        }
    }
}

/**
 * Addresses shorter than eight characters, or null, show a dash so the halves cannot overlap.
 * Example: "abcdefgh" becomes "abcd…efgh".
 */
private fun shortAddr(a: String?): String =
    if (a == null || a.length < 8) "—" else "${a.take(4)}…${a.takeLast(4)}"

/**
 * Always four decimals with no trimming, so 1.5 prints as "1.5000". Null prints as a dash.
 */
private fun fmt4(v: Double?): String =
    if (v == null) "—" else String.format("%.4f", v)

/**
 * Stash funding screen. It derives a phase from its inputs, lets the user send SOL from this phone
 * or show an address and QR for another device, and reveals the grant card once funds have landed.
 * Sending stays SOL-only whatever chain is being shown.
 */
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
    // A blank wallet address is treated the same as none, which also hides the chain picker.
    val robinhoodAddress = walletAddress?.takeIf(String::isNotBlank)
    // The second chain is shown only when its address exists and it is the picked chain. If the
    // address disappears, the screen falls back to the saved address even though chain still holds
    // "robinhood".
    val robinhood = robinhoodAddress != null && chain == "robinhood"
    // orEmpty lets every later check use isNotBlank instead of null checks.
    val displayAddress = (if (robinhood) robinhoodAddress else savedAddress).orEmpty()
    // Read during composition for the copy button's click.
    val clipboard = LocalClipboardManager.current
    // Stash phase; once landed, the funding tools below the card start collapsed.
    val phase = when {
        // Landed SOL forces LANDED in every layout.
        landedAmount != null -> FundPhase.LANDED
        // Outside the two-step layout, any positive balance also counts as landed. In the two-step
        // layout only landedAmount does.
        !twoStep && balanceSol != null && balanceSol > 0.0 -> FundPhase.LANDED
        // A signature with nothing landed yet means SENT, and everything else is ZERO.
        sentSignature != null -> FundPhase.SENT
        else -> FundPhase.ZERO
    }
    // Keyed on phase, so each phase change resets it: open before landing and collapsed once
    // landed.
    var fundAgain by remember(phase) { mutableStateOf(phase != FundPhase.LANDED) }
    // Same reset rule as the send section, starting collapsed after landing.
    var addressOpen by remember(phase) { mutableStateOf(phase != FundPhase.LANDED) }
    // Amount field: SOL by default; a USD amount converts via the SOL price, and without a price nothing is sent.
    var amount by remember { mutableStateOf("") }
    // Not tied to the amount, so the unit choice survives edits to the text.
    var usd by remember { mutableStateOf(false) }
    // Null for empty or unparseable text.
    val entered = amount.toDoubleOrNull()
    // SOL to send: the entry must be positive, and a USD entry is divided by a positive price.
    // Example: 50 USD at 125 gives 0.4 SOL. USD with no price gives null.
    val sendSol: Double? = entered?.takeIf { it > 0 }?.let { if (usd) if (solPrice != null && solPrice > 0) it / solPrice else null else it }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = deckDp(20)),
    ) {
        // The two-step layout shows a step label and a title instead of the balance header.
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
            // The arguments map positionally: savedAddress as the Solana address, walletAddress as
            // the second-chain address, slot as the landed age, sendSol as the sent amount, and
            // tunnelOpen as the loading flag that shows CHECKING… and blocks the refresh tap.
            StashCard(phase, balanceSol, savedAddress.orEmpty(), walletAddress, landedAmount, slot, sendSol, tunnelOpen, onRefresh, onTunnel)
            // Once landed, the send and address sections are toggled from this row.
            if (phase == FundPhase.LANDED) {
                // This row exists only after landing, when both sections start collapsed. Each
                // button flips one section, and the chevron shows its state.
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
            // The send section is hidden while the second chain's address is shown, so a send
            // always goes to the Solana side.
            if (fundAgain && !robinhood) {
                H6Money("THIS PHONE · TYPE, THEN SEND")
                // The hint shows the other unit. In USD mode it shows SOL, for example 0.4 SOL. In
                // SOL mode it shows whole dollars, for example 0.4 at 125 gives "≈ $50". Without a
                // price it shows dashes.
                val sendHint = when {
                    sendSol == null && entered != null && usd && solPrice == null -> "≈ — SOL · NO SOL PRICE"
                    sendSol == null -> "≈ $—"
                    usd -> "≈ ${StashFund.fmtAmount(sendSol)} SOL"
                    solPrice == null -> "≈ $—"
                    else -> "≈ $" + "%,.0f".format(sendSol * solPrice)
                }
                // Once a signature exists it replaces the guidance text in the right caption.
                val sendNote = sentSignature ?: if (sendSol == null) "TYPE AN AMOUNT" else "OPENS YOUR WALLET APP"
                // Positional AmountField call: the note pill labeled SEND is the send button. It
                // is active only with a positive SOL amount and a non-blank address, and keyboard
                // Done does nothing here because onDone is empty.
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
            // The address section shows the QR, the text and the copy and share buttons for
            // whichever chain is displayed.
            if (addressOpen) {
                H6Money("ANOTHER DEVICE · SCAN OR PASTE")
                // The chain picker appears only when a second-chain address exists. Otherwise only
                // the Solana address is offered.
                if (robinhoodAddress != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = deckDp(8)),
                        horizontalArrangement = Arrangement.spacedBy(deckDp(6)),
                    ) {
                        // Each badge is lit from the derived robinhood flag, not from the raw
                        // chain state, so the lit badge always matches the address shown.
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
                        // The QR is encoded only for a non-blank address. Otherwise a same-size
                        // box with "NO WALLET YET" holds the space.
                        if (displayAddress.isNotBlank()) QrCode(displayAddress, 78) else {
                            Box(Modifier.size(deckDp(78)), contentAlignment = Alignment.Center) {
                                Text("NO WALLET YET", color = RT.ashDim, style = monoPx(7, letterSpacing = 0.1f))
                            }
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.SpaceBetween) {
                        // The full address is printed with no shortening, or a dash when it is
                        // blank.
                        Text(displayAddress.ifBlank { "—" }, color = RT.ash, style = monoPx(7, letterSpacing = 0.04f))
                        Row(Modifier.fillMaxWidth().padding(top = deckDp(6)), horizontalArrangement = Arrangement.spacedBy(deckDp(6))) {
                            // Both buttons are disabled for a blank address. Copy puts the full
                            // displayed address on the clipboard, and share hands it to onShare.
                            SendButton("COPY", Modifier.weight(1f), tone = "ghost", enabled = displayAddress.isNotBlank(), compact = true, onClick = { clipboard.setText(AnnotatedString(displayAddress)) })
                            SendButton("SHARE", Modifier.weight(1f), tone = "ghost", enabled = displayAddress.isNotBlank(), compact = true, onClick = { onShare(displayAddress) })
                        }
                    }
                }
                // The warning names the chain whose address is currently displayed.
                Text(
                    "${if (robinhood) "ROBINHOOD" else "SOLANA"} ONLY · ANYTHING ELSE SENT HERE IS GONE, NOT DELAYED",
                    color = RT.blood,
                    style = monoPx(7, letterSpacing = 0.06f),
                    modifier = Modifier.fillMaxWidth().padding(top = deckDp(6)),
                )
            }
            // An error takes priority, and the working panel shows only when there is no error.
            if (errorMessage != null) {
                Spacer(Modifier.height(deckDp(8)))
                AccentPanel(RT.blood, "DIDN'T WORK", errorMessage)
            } else if (workingMessage != null) {
                Spacer(Modifier.height(deckDp(8)))
                AccentPanel(RT.cyan, "WORKING", workingMessage)
            }
            // Grant card once landed, a preview row before that.
            if (twoStep || !showGrant) {
                // This block runs when twoStep is true or showGrant is false. It shows the full
                // grant card after landing and the dashed preview before that.
                if (phase == FundPhase.LANDED) {
                    // onSkip doubles as the "enter without granting" action of the card.
                    GrantCard(armed = grantActive, onGrant = onGrant, onInjectOnly = onSkip)
                } else {
                    GrantPreviewRow()
                }
            }
            // The skip button exists only in the two-step layout, and only until funds land.
            if (twoStep && phase != FundPhase.LANDED) {
                Spacer(Modifier.height(deckDp(8)))
                SendButton("SKIP FOR NOW", tone = "ghost", compact = true, onClick = onSkip)
            }
            // Fixed closing note under all sections.
            PastNote(
                "BUTTER NEVER HOLDS YOUR SOL — LANVIRA EMBEDDED WALLET. CHIPS DO NOT AUTO-DEBIT ANOTHER APP.",
            )
        }
    }
}

// ─── stash card ────────────────────────────────────────────────────────────

@Composable
private fun StashCard(
    phase: FundPhase, balance: Double?, address: String, rhAddress: String?,
    lastLanded: Double?, lastLandedAgeSec: Long?, sentAmount: Double?,
    loading: Boolean, onClick: () -> Unit, onTunnelClick: () -> Unit,
) {
    // Shared rounded shape for the card's clip and border.
    val shape = RoundedCornerShape(11.deckDp())
    // A null balance means the read failed, which drives the dimmed dot and the retry text.
    val failed = balance == null      // null = couldn't read
    // Status dot: dimmed on failure, amber while sent, gain otherwise.
    val dot = when {
        failed -> RT.ashDim
        phase == FundPhase.SENT -> RT.amber
        else -> RT.gain
    }
    // The caption checks loading first, then failure, then a sent amount, for example "SENT 0.4
    // SOL · TAP TO REFRESH" using StashFund.fmtAmount, and ends with the plain refresh text.
    val sub = when {
        loading -> "CHECKING…"
        failed -> "COULDN'T READ · TAP TO RETRY"
        phase == FundPhase.SENT && sentAmount != null ->
            "SENT ${StashFund.fmtAmount(sentAmount)} SOL · TAP TO REFRESH"
        else -> "TAP TO REFRESH"
    }
    // The tunnel goes live once a Robinhood wallet is linked or SOL has landed.
    val hasRh = !rhAddress.isNullOrBlank() || (balance ?: 0.0) > 0.0
    // The tunnel line counts as live when a non-blank second-chain address exists or the balance
    // is positive. A null balance counts as 0.0.
    val tunnelC = if (hasRh) RT.cyan else RT.ashDim
    // The whole card is the refresh button, but it cannot be tapped while loading.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(RT.pit)
            .border(1.dp, RT.rail, shape)
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = 11.deckDp(), vertical = 7.deckDp()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Small status dot in the color picked above.
            Box(
                Modifier.size(5.deckDp()).dotGlow(dot, 7.dp)
                    .clip(CircleShape).background(dot),
            )
            Text("BALANCE", color = RT.ashDim, style = monoPx(7, ls = 0.18f),
                modifier = Modifier.padding(start = 6.deckDp()))
            // The caption is amber only for a readable balance in the SENT phase, and dimmed
            // otherwise.
            Text(sub, color = if (phase == FundPhase.SENT && !failed) RT.amber else RT.ashDim,
                style = monoPx(7, ls = 0.08f), textAlign = TextAlign.End, maxLines = 1,
                modifier = Modifier.weight(1f).padding(start = 6.deckDp()))
        }
        Row(Modifier.padding(top = 3.deckDp()), verticalAlignment = Alignment.Bottom) {
            // fmt4 prints a dash for an unknown balance, so a failed read shows "— SOL".
            Text(fmt4(balance), color = RT.ink, style = displayPx(24, FontWeight.Bold))
            Text(" SOL", color = RT.ash, style = displayPx(12, FontWeight.Bold),
                modifier = Modifier.padding(bottom = 2.deckDp()))
        }
        // The last SOL that landed on this wallet, with its age when known.
        if (lastLanded != null) {
            // The age is appended only when known, through agoLabel, for example " · 3 MIN AGO".
            val ago = lastLandedAgeSec?.let { " · ${agoLabel(it)}" } ?: ""
            // Landed amounts always show four decimals, for example "+0.2500 LANDED".
            Text("+${"%.4f".format(lastLanded)} LANDED$ago", color = RT.gain,
                style = monoPx(7.5, ls = 0.06f), modifier = Modifier.padding(top = 2.deckDp()))
        }
        // The Solana address goes through shortAddr, so a blank or short saved address shows a
        // dash.
        Text("◎ ${shortAddr(address)} · SOLANA", color = RT.ashDim,
            style = monoPx(7, ls = 0.08f), modifier = Modifier.padding(top = 6.deckDp()))
        // The tunnel line; tappable only while it is live.
        val tunnel = if (hasRh)
            "▲ ROBINHOOD · ${rhAddress?.takeIf { it.isNotBlank() }?.let { shortAddr(it) } ?: "NO WALLET YET"} · OPEN THE TUNNEL ›"
        else "▲ ROBINHOOD · NO WALLET YET · THE TUNNEL OPENS WHEN SOL LANDS"
        // Clickable only while live. Example: a balance of 0.3 with no second-chain wallet reads
        // "NO WALLET YET · OPEN THE TUNNEL ›" and still opens the tunnel.
        Text(tunnel,
            color = tunnelC, style = monoPx(7, ls = 0.08f),
            modifier = Modifier.padding(top = 3.deckDp())
                .then(if (hasRh) Modifier.clickable(onClick = onTunnelClick) else Modifier))
    }
}

/** "12 MIN AGO" / "3 H AGO" — for the last fill on the stash. */
private fun agoLabel(sec: Long): String = when {
    // Under 90 seconds the age stays in seconds, for example 45 gives "45 S AGO".
    sec < 90 -> "$sec S AGO"
    // Under 90 minutes it shows whole minutes, so 89 gives "89 S AGO" and 5,399 gives "89 MIN
    // AGO". From 5,400 seconds it shows whole hours, so 5,400 gives "1 H AGO" and 7,200 gives "2 H
    // AGO".
    sec < 90 * 60 -> "${sec / 60} MIN AGO"
    else -> "${sec / 3600} H AGO"
}

/** The two-line "GRANT ONE-TAP" preview banner with its "2" badge, framed by a dashed outline. */
@Composable
private fun GrantPreviewRow() {
    val shape = RoundedCornerShape(deckDp(10))
    // A 1-pixel stroke with a dash pattern of 6 on and 5 off.
    val stroke = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f))
    // The outer padding comes before drawBehind, so the dashed frame surrounds the inner padded
    // content but not the top gap.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = deckDp(8))
            .drawBehind {
                // The dashed rounded rectangle is drawn behind the row instead of through border,
                // since border has no dash option.
                drawRoundRect(RT.Rail, cornerRadius = CornerRadius(14.dp.toPx()), style = stroke)
            }
            .padding(horizontal = deckDp(10), vertical = deckDp(5)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(deckDp(9)),
    ) {
        // Outlined circle badge with a fixed "2", in dimmed colors to mark the step as not yet
        // reachable.
        Box(
            Modifier.size(deckDp(20)).clip(CircleShape).border(1.dp, RT.Rail, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("2", color = RT.AshDim, style = monoPx(8))
        }
        Column(Modifier.weight(1f)) {
            Text("GRANT ONE-TAP", color = RT.Ash, style = displayPx(11.5, FontWeight.Bold))
            Text("AFTER SOL LANDS · SIGN ONCE, NEVER AGAIN PER TRADE",
                color = RT.AshDim, style = monoPx(7, letterSpacingEm = 0.05f))
        }
    }
}

@Composable
private fun GrantCard(
    armed: Boolean,
    onGrant: () -> Unit,
    onInjectOnly: () -> Unit,
) {
    val shape = RoundedCornerShape(deckDp(11))
    // The top padding comes before the glow and the clip, so the gap above lies outside the
    // glowing frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = deckDp(12))
            .outerGlow(RT.butter.copy(alpha = 0.7f), 24.dp, 11.dp)
            .clip(shape)
            .background(RT.pit)
            .border(1.dp, RT.butter.copy(alpha = 0.5f), shape)
            .padding(horizontal = deckDp(12), vertical = deckDp(11)),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(deckDp(8)),
        ) {
            // Butter-outlined circle holding the step number "2", in brighter colors than the
            // preview badge.
            Box(
                modifier = Modifier
                    .size(deckDp(20))
                    .clip(CircleShape)
                    .border(1.dp, RT.butter, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "2",
                    color = RT.butter,
                    style = monoPx(8),
                )
            }
            Text("GRANT ONE-TAP", color = RT.ink, style = displayPx(16, FontWeight.Bold))
        }
        // Fixed explanation text in body type under the title.
        Text(
            text = "Sign once now and every trade after is a single tap — no signing modal " +
                "while the clock runs. Solana arms now; Robinhood arms itself after your " +
                "first move through the tunnel.",
            color = RT.ash,
            style = bodyPx(10.5),
            modifier = Modifier.padding(top = deckDp(7)),
        )
        Spacer(Modifier.height(deckDp(10)))
        // While armed is true this button shows "ARMING…", and both buttons are disabled, so
        // neither callback fires a second time during arming.
        SendButton(
            label = if (armed) "ARMING…" else "GRANT · ENTER THE PIT",
            onClick = onGrant,
            enabled = !armed,
        )
        // Gap before the secondary ghost button, which calls onInjectOnly.
        Spacer(Modifier.height(deckDp(6)))
        // Enter without granting; every trade then asks for a signature.
        SendButton(
            label = "ENTER · SIGN EVERY TRADE",
            onClick = onInjectOnly,
            tone = "ghost",
            enabled = !armed,
        )
    }
}
