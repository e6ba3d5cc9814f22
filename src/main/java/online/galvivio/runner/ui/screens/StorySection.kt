/*
 * Renders a token's signal fires as a newest-first Compose list, with plain helpers that build the
 * header count, row clock, entry marker and subline text. StoryList expects the story
 * oldest-first. It reverses the story for display, finds the entry fire with entryFireId, and
 * passes each visible signal to StoryRow along with a subline from storySubline. Expansion is
 * either toggled in place through local state or handed to onMore when that callback is given. The
 * helpers read the system clock and default time zone, so their text depends on when and where
 * they run.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId

import online.galvivio.runner.net.Signals.Signal
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.body
import online.galvivio.runner.ui.theme.mono

/** Number of story entries shown before the list is expanded. */
const val STORY_PREVIEW = 6

@Composable
fun StoryList(
    story: List<Signal>,
    enteredAtMs: Long,
    onMore: (() -> Unit)? = null,
    onOpen: ((Signal) -> Unit)? = null,
) {
    // Remembered per composition and never reset here; when onMore is non-null the click never
    // flips it, so the inline list stays capped at STORY_PREVIEW.
    var showAll by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth()) {
        // Header with count and expand affordance.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text("THE STORY", color = RT.ash, style = mono(9, spacing = 0.14f))
            Text(storyCount(story), color = RT.ashDim, style = mono(9, spacing = 0.14f))
            Spacer(Modifier.weight(1f))
            // With onMore the control shows even for short lists; without it, it shows only past
            // the preview size. For example, 7 entries and no onMore show "ALL ›", and a tap shows
            // all 7 and switches the label to "LESS ‹".
            if (onMore != null || story.size > STORY_PREVIEW) {
                Text(
                    if (onMore == null && showAll) "LESS \u2039" else "ALL \u203a",
                    modifier = Modifier
                        .heightIn(min = Space.hit)
                        .wrapContentHeight()
                        .clickable {
                            if (onMore != null) onMore() else showAll = !showAll
                        },
                    color = RT.cyan,
                    style = mono(9, spacing = 0.14f),
                )
            }
        }

        if (story.isEmpty()) {
            Text(
                "NO FIRES ON THIS TOKEN YET",
                style = mono(9, spacing = 0.12f),
                color = RT.ashDim,
                modifier = Modifier.padding(top = 10.dp),
            )
            // Leaves only the Column lambda, so the header row above is still drawn.
            return@Column
        }

        // Newest-first, divider-separated entries.
        val signals = story.asReversed()
        // Works on the original order; the result is only compared by id, so reversal does not
        // matter.
        val enteredSignalId = entryFireId(story, enteredAtMs)
        // asReversed gives a reversed view, so take keeps the newest STORY_PREVIEW entries.
        val visible = if (showAll) signals else signals.take(STORY_PREVIEW)
        visible.forEach { sig ->
            val entered = sig.id == enteredSignalId
            val subline = storySubline(sig, story)
            // Keyed on onOpen and sig so each row receives the same lambda across recompositions
            // unless either changes.
            val onClick: (() -> Unit)? = if (onOpen == null) null else remember(onOpen, sig) { { onOpen(sig) } }
            StoryRow(sig, entered, subline, onClick)
        }
    }
}

@Composable
fun StoryRow(
    sig: Signal,
    entered: Boolean,
    subline: String?,
    onClick: (() -> Unit)?,
) {
    // clickable comes before drawBehind and padding, so the tap area covers the whole padded row,
    // divider included.
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.clickable(onClick = onClick)
                else Modifier
            )
            .drawBehind {
                // hairline bottom divider
                drawLine(
                    color = RT.rail.copy(alpha = 0.6f),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1f,
                )
            }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            clockOf(sig.tsEpoch),
            style = mono(10, spacing = 0.02f),
            color = RT.ashDim,
            modifier = Modifier.width(40.dp).padding(top = 2.dp),
            maxLines = 1,
        )
        // Family glyph: ● wallet · ◆ notif · ▲ otherwise; tinted butter
        // when this is the fire the user entered through.
        val glyph = when (sig.family) {
            "wallet" -> "\u25CF"
            "notif" -> "\u25C6"
            else -> "\u25B2"
        }
        // The entered check comes first, so butter overrides the family tint for the entry fire.
        val glyphColor = when {
            entered -> RT.butter
            sig.family == "wallet" -> RT.cyan
            sig.family == "notif" -> RT.amber
            else -> RT.ash
        }
        Text(
            glyph,
            style = mono(9, weight = FontWeight.Bold, spacing = 0.08f),
            color = glyphColor,
            modifier = Modifier.width(30.dp).padding(top = 2.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(
                buildString {
                    // A blank strategy falls back to the family in capitals, so a blank strategy
                    // with family "notif" reads "NOTIF fired".
                    append(sig.strategy.ifBlank { sig.family.uppercase() })
                    append(" fired")
                    if (entered) append(" \u00b7 you entered")
                },
                style = body(14),
                color = RT.ink,
            )
            if (subline != null) {
                Text(
                    subline,
                    style = body(13),
                    color = RT.ash,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        Text("\u2014", style = mono(11, spacing = 0.02f), color = if (entered) RT.butter else RT.ash,
            modifier = Modifier.padding(top = 2.dp), maxLines = 1)
    }
}

/** Header summary: event count and the age of the first event. */
fun storyCount(story: List<Signal>): String {
    if (story.isEmpty()) return "NO EVENTS"
    val n = story.size
    // Measures from the first element, the oldest fire, and clamps timestamps in the future to 0.
    // For example, an age of 4000 s gives "1H" and 150 s gives "2M". A single event drops the span
    // entirely.
    val age = (System.currentTimeMillis() / 1000 - story.first().tsEpoch).coerceAtLeast(0)
    val span = when {
        age < 60 -> "${age}S"
        age < 3600 -> "${age / 60}M"
        else -> "${age / 3600}H"
    }
    return if (n == 1) "1 EVENT" else "$n EVENTS \u00b7 $span"
}

fun clockOf(tsEpoch: Long): String {
    // Uses the device's default zone and a 24-hour clock with zero padding, such as "09:05".
    val z = Instant.ofEpochSecond(tsEpoch).atZone(ZoneId.systemDefault())
    return "%02d:%02d".format(z.hour, z.minute)
}

/** The story row that corresponds to the trigger the user entered through:
 *  the newest fire at or up to 120 seconds before entry. */
fun entryFireId(story: List<Signal>, enteredAtMs: Long): Long? {
    // A non-positive entry time means no entry is known, so no row gets marked.
    if (enteredAtMs <= 0) return null
    val enteredSec = enteredAtMs / 1000
    // The window runs backward and is inclusive at 120 s. Entering at 1000500 ms gives 1000 s, so
    // a fire at 880 qualifies, one at 879 does not, and one at 1001 is excluded; the newest
    // qualifying fire wins.
    val trig = story.filter { it.tsEpoch <= enteredSec && enteredSec - it.tsEpoch <= 120 }
        .maxByOrNull { it.tsEpoch }
    // An id of 0 is treated as no id, so nothing is marked rather than matching every row whose id
    // is 0.
    return trig?.id?.takeIf { it != 0L }
}

/** One quiet line: which other strategies fired the same second + which wallet label. */
fun storySubline(sig: Signal, story: List<Signal>): String? {
    // Matches other signals in the same epoch second by id, so the row itself and any entry
    // sharing its id are left out.
    val coStrats = story.filter { it.tsEpoch == sig.tsEpoch && it.id != sig.id }
    val co = when {
        coStrats.isEmpty() -> null
        coStrats.size == 1 -> "${coStrats.first().strategy} fired the same second."
        else -> "${coStrats.size} more fired the same second."
    }
    // A label source of "none" suppresses the label even when text is present. Name labels read
    // bare, and other labels get a "wallet" prefix.
    val who = if (sig.walletLabelSource != "none" && sig.walletLabel.isNotBlank()) {
        if (sig.labelIsName) "${sig.walletLabel} bought." else "wallet ${sig.walletLabel} bought."
    } else null
    // The wallet sentence comes before the co-fire sentence, joined by a space. The result is null
    // when neither exists, and StoryRow then skips the second line.
    return listOfNotNull(who, co).takeIf { it.isNotEmpty() }?.joinToString(" ")
}
