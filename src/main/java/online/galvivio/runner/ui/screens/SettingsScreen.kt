/*
 * Renders the settings screen: a header with the user's handle, four wake toggles backed by
 * RatSettings, and navigation rows whose clicks go straight to the caller's callbacks. The toggle
 * state starts from RatSettings' cached copy and is replaced once by a one-time server load. Each
 * switch flips the UI first and then saves in a coroutine, taking whatever wake the save hands
 * back. Private composables draw the section labels, the rows, the pill switch, the dividers and
 * the one-line banners.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.galvivio.runner.data.RatSettings
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/// Settings screen.
@Composable
fun SettingsScreen(
    handle: String,
    /// The trading fee as a display string; defaults to "1%".
    fee: String = "1%",
    onSoundAndHaptics: () -> Unit,
    onFeedTheStash: () -> Unit,
    onTunnel: () -> Unit,
    onCashOut: () -> Unit,
    onHowSigningWorks: () -> Unit,
    onExportKey: () -> Unit,
    onHowWeMakeMoney: () -> Unit,
    onTerms: () -> Unit,
    onDeleteMyRat: () -> Unit,
    onBack: () -> Unit,
) {
    // The context is read once here and reused by the load, the serverHasRow checks and every save
    // coroutine.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The wake toggles, seeded from the cached copy until the load returns.
    var wake by remember { mutableStateOf(RatSettings.cached(ctx)) }
    // Drives the "defaults" banner: while false, the user is told these toggles still hold their
    // default values.
    var stored by remember { mutableStateOf(RatSettings.serverHasRow(ctx)) }
    /// The error from the last save that didn't take.
    var note by remember { mutableStateOf<String?>(null) }
    /// False when the load failed; wake then shows the cached copy.
    var reachable by remember { mutableStateOf(true) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val loaded = RatSettings.load(ctx)
        // A null load keeps the cached wake and only raises the unreachable banner; on success,
        // stored is re-read after the load.
        if (loaded == null) { reachable = false }
        else { wake = loaded; stored = RatSettings.serverHasRow(ctx) }
    }

    /// Flip one switch optimistically. A failed save takes the returned wake
    /// and shows its error; a successful one marks the choice stored.
    fun flip(t: RatSettings.Toggle, on: Boolean, apply: (Boolean) -> Unit) {
        // The switch moves right away. Clearing note removes the previous save error as soon as
        // the user tries again.
        apply(on); note = null
        scope.launch {
            // Because apply ran before this coroutine, wake here already holds the new value.
            // Turning RUNS_CLOSING on, for example, sends a wake with runsClosing = true.
            val result = RatSettings.setToggle(ctx, t, on, wake)
            // On both outcomes the returned wake replaces local state. Only a successful save sets
            // stored, which hides the defaults banner.
            if (!result.saved) { wake = result.wake; note = result.error }
            else { wake = result.wake; stored = true }
        }
    }

    // Everything scrolls as one column, so the destructive button at the end is reached by
    // scrolling past every section.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = deckDp(24)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Space.screen)
                .padding(top = deckDp(10), bottom = deckDp(12)),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weight lets the handle column take all width left over after DONE, which keeps
            // DONE pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "SETTINGS",
                    color = RT.ashDim,
                    style = monoPx(10.5, letterSpacingEm = 0.16f),
                )
                // A blank or whitespace-only handle shows a dash. The handle stays on a single
                // line and is never wrapped.
                Text(
                    handle.ifBlank { "—" },
                    color = RT.ink,
                    softWrap = false,
                    maxLines = 1,
                    style = displayPx(18, FontWeight.Bold),
                )
            }
            // heightIn comes before clickable, so the whole minimum-height hit area is tappable.
            // wrapContentHeight(Bottom) keeps the label low, level with the handle.
            Text(
                "DONE",
                Modifier
                    .heightIn(min = Space.hit)
                    .wrapContentHeight(Alignment.Bottom)
                    .clickable(onClick = onBack)
                    .padding(bottom = deckDp(4)),
                color = RT.cyan,
                style = monoPx(10, letterSpacingEm = 0.14f),
            )
        }

        // ── Wake toggles ──────────────────────────────────────────────────
        SettingsSection("WHAT WAKES YOU")
        // The unreachable banner wins over the defaults banner, so at most one of the two shows.
        if (!reachable) {
            SettingsBanner(
                RT.amber,
                "COULDN'T REACH THE SERVER — THESE SHOW YOUR LAST KNOWN CHOICES",
            )
        } else if (!stored) {
            SettingsBanner(RT.ashDim, "YOU HAVEN'T CHANGED THESE YET — THEY'RE THE DEFAULTS")
        }
        // Each toggle hands flip an apply lambda that copies only its own field. The other three
        // fields in wake are left as they are.
        SettingsToggle(
            icon = "🔔",
            title = "New runners",
            subtitle = "ANY STRATEGY",
            checked = wake.newRunners,
            onCheckedChange = { flip(RatSettings.Toggle.NEW_RUNNERS, it) { v -> wake = wake.copy(newRunners = v) } },
        )
        SettingsToggle(
            icon = "🎯",
            title = "Only the one I follow",
            subtitle = "YOUR STRATEGY ONLY",
            checked = wake.onlyFollowed,
            onCheckedChange = { flip(RatSettings.Toggle.ONLY_FOLLOWED, it) { v -> wake = wake.copy(onlyFollowed = v) } },
        )
        SettingsToggle(
            icon = "⚡",
            title = "My runs closing",
            subtitle = "CHEESED AND SNAPPED",
            checked = wake.runsClosing,
            onCheckedChange = { flip(RatSettings.Toggle.RUNS_CLOSING, it) { v -> wake = wake.copy(runsClosing = v) } },
        )
        SettingsToggle(
            icon = "🐀",
            title = "Rats I follow",
            subtitle = "WHEN THEY BUY",
            checked = wake.followedRats,
            onCheckedChange = { flip(RatSettings.Toggle.FOLLOWED_RATS, it) { v -> wake = wake.copy(followedRats = v) } },
        )
        // The save error shows in the blood colour under the toggles until the next flip clears
        // note.
        note?.let { SettingsBanner(RT.blood, it) }

        // This row only calls onSoundAndHaptics. It reads and writes none of the wake state.
        SettingsRow(
            icon = "🔊",
            title = "Sound and haptics",
            subtitle = "THREE CUES · BUZZ",
            onClick = onSoundAndHaptics,
        )

        SettingsSection("MONEY")
        SettingsRow(
            icon = "◎",
            title = "Feed the stash",
            subtitle = "SOLANA · ROBINHOOD",
            onClick = onFeedTheStash,
        )
        SettingsRow(
            icon = "🚇",
            title = "The tunnel",
            subtitle = "MOVE BETWEEN CHAINS",
            onClick = onTunnel,
        )
        SettingsRow(
            icon = "💸",
            title = "Cash out",
            subtitle = "WITHDRAW · HISTORY",
            onClick = onCashOut,
        )

        SettingsSection("CONTROL")
        SettingsRow(
            icon = "✍️",
            title = "How signing works",
            subtitle = "YOU APPROVE EVERY TRADE",
            onClick = onHowSigningWorks,
        )
        SettingsRow(
            icon = "📤",
            title = "Export private key",
            subtitle = "TAKE YOUR FUNDS ANYWHERE",
            onClick = onExportKey,
        )

        SettingsSection("THE BORING BIT")
        // The fee is interpolated into the subtitle: the default gives "1% EACH WAY ON SOLANA".
        SettingsRow(
            icon = "💵",
            title = "How we make money",
            subtitle = "$fee EACH WAY ON SOLANA",
            onClick = onHowWeMakeMoney,
        )
        // The empty subtitle makes SettingsRow skip the subtitle line, so this row shows only its
        // title.
        SettingsRow(
            icon = "📄",
            title = "Terms, privacy and risk",
            subtitle = "",
            onClick = onTerms,
        )

        Spacer(Modifier.height(deckDp(16)))

        // DELETE MY RAT — the destructive action.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Space.screen),
        ) {
            // clip comes before border and clickable, so the press ripple stays inside the rounded
            // corners. The border uses the blood colour at half alpha.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Space.hit)
                    .clip(RoundedCornerShape(deckDp(9)))
                    .border(1.dp, RT.blood.copy(alpha = 0.5f), RoundedCornerShape(deckDp(9)))
                    .clickable(onClick = onDeleteMyRat)
                    .padding(vertical = deckDp(12)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "DELETE MY RAT",
                    color = RT.blood,
                    style = displayPx(13, FontWeight.Bold),
                )
            }
            // The warning sits under the button at full width, centred, and has no click handler.
            Text(
                "CASH OUT FIRST — DELETION CANNOT RETURN FUNDS.",
                Modifier.fillMaxWidth().padding(top = deckDp(8)),
                color = RT.ashDim,
                style = monoPx(7.5, letterSpacingEm = 0.05f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/// A settings group header label.
@Composable
private fun SettingsSection(title: String) {
    // The top padding is larger than the bottom padding, so each label sits closer to the rows it
    // heads.
    Text(
        title,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.screen)
            .padding(top = deckDp(16), bottom = deckDp(6)),
        color = RT.ashDim,
        style = monoPx(8.5, letterSpacingEm = 0.20f),
    )
}

/// A non-toggle settings row: leading icon glyph, title + dim subtitle,
/// cyan `›` chevron, bottom hairline.
@Composable
private fun SettingsRow(
    icon: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The whole row is clickable, and its minimum height is Space.hit, whatever the text length.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.screen, vertical = deckDp(9)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(deckDp(10)),
    ) {
        // The fixed-width icon slot keeps titles aligned in one column, even though emoji glyphs
        // have different widths.
        Box(Modifier.width(deckDp(26)), contentAlignment = Alignment.Center) {
            Text(icon, color = RT.ash, softWrap = false, maxLines = 1, style = bodyPx(13))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = RT.ink, style = bodyPx(12))
            // Blank subtitles are skipped rather than drawn as empty text, so rows without one
            // stay shorter.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = RT.ashDim,
                    style = monoPx(7.5, letterSpacingEm = 0.08f),
                )
            }
        }
        // The chevron only decorates the row. A click anywhere in the row goes to onClick.
        Text("›", color = RT.cyan, style = bodyPx(14))
    }
    // Every row draws its own divider below it, so the last row of each section also ends in a
    // hairline.
    SettingsDivider()
}

/// A Settings row with emoji icon + title + toggle.
@Composable
private fun SettingsToggle(
    icon: String,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is the tap target and sends the inverse of checked. The Switch below takes no
    // clicks of its own.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = Space.screen, vertical = deckDp(9)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(deckDp(10)),
    ) {
        Box(Modifier.width(deckDp(26)), contentAlignment = Alignment.Center) {
            Text(icon, color = RT.ash, softWrap = false, maxLines = 1, style = bodyPx(13))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = RT.ink, style = bodyPx(12))
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = RT.ashDim,
                    style = monoPx(7.5, letterSpacingEm = 0.08f),
                )
            }
        }
        // checked comes only from the caller, so the switch moves only once the caller's state
        // changes.
        Switch(checked)
    }
    SettingsDivider()
}

/// A pill switch: 38×22 track, 16×16 thumb inset 3 on each side. On = butter
/// track with a dark thumb; off = faint track with an ash thumb.
@Composable
private fun Switch(on: Boolean) {
    // A 50 percent corner radius rounds both ends fully, which makes the 38×22 box a pill.
    val shape = RoundedCornerShape(50)
    // The off-state track colour is the only colour in the pill that isn't taken from RT.
    Box(
        Modifier
            .width(deckDp(38))
            .height(deckDp(22))
            .clip(shape)
            .background(
                if (on) RT.butter.copy(alpha = 0.9f) else Color(0x14FFFFFF),
            )
            .border(1.dp, if (on) RT.butter else RT.rail, shape),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // With 3 of horizontal padding, the 16-wide thumb starts at 3 when off and ends at 38 − 3
        // − 16 = 19 when on. Vertically, (22 − 16) / 2 = 3 centres it.
        Box(
            Modifier
                .padding(horizontal = deckDp(3))
                .size(deckDp(16))
                .clip(RoundedCornerShape(50))
                .background(if (on) Color(0xFF0B0508) else RT.ash),
        )
    }
}

/// The 1px hairline row separator.
@Composable
private fun SettingsDivider() {
    // Padding comes before height, so the line is inset by Space.screen on each side and doesn't
    // run edge to edge.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.screen)
            .height(1.dp)
            .background(Color(0x1493A9C4)),
    )
}

/// A single note line under the wake toggles, in the given colour.
@Composable
private fun SettingsBanner(color: Color, text: String) {
    // Only bottom padding is added, so each banner sits directly under the item above it. Its
    // colour comes from the caller (amber, ashDim or blood here).
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.screen)
            .padding(bottom = deckDp(6)),
        color = color,
        style = monoPx(7.5, letterSpacingEm = 0.06f),
    )
}
