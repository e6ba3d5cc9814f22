/*
 * Shows a board of runners from OffClockRepo that keeps updating while the screen stays open. A
 * coroutine tied to the composition fetches on the IO dispatcher in a loop and writes the result
 * into two Compose state values. The UI reads those values to build a status line and a lazy list
 * of SignalCards. Each card forwards its taps to the navigation callbacks passed in.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Runner
import online.galvivio.runner.net.OffClockRepo
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.SignalCard
import online.galvivio.runner.ui.theme.Space

/**
 * Clock's dead board: runners that have run out recently. Refreshes every 15 seconds
 * while the screen is open.
 */
@Composable
fun OffClockScreen(
    onSend: (Runner) -> Unit,
    onOpenChart: (Runner) -> Unit,
    onOpenPeek: (Runner) -> Unit,
    onOpenTrail: (Runner) -> Unit,
    onOpenForm: (Runner) -> Unit,
    onBack: () -> Unit,
) {
    // Null means no fetch has succeeded yet, which keeps "still loading" apart from an empty
    // board.
    var rows by remember { mutableStateOf<List<Runner>?>(null) }
    // Only set while rows is still null, and cleared by the next successful fetch.
    var failed by remember { mutableStateOf(false) }
    // The board is alive while you're on it: poll periodically, but always KEEP the last good data
    // on a failed refresh — a dropped poll must never replace a board of zombies with an error.
    LaunchedEffect(Unit) {
        // The effect starts once when the screen enters composition and is cancelled when it
        // leaves, which ends this loop.
        while (isActive) {
            // runCatching turns an exception from fetch into null, so a throw is handled like a
            // missing result.
            val next = withContext(Dispatchers.IO) { runCatching { OffClockRepo.fetch() }.getOrNull() }
            if (next != null) {
                rows = next
                failed = false
            } else if (rows == null) failed = true
            // The wait starts after the fetch finishes, so polls are fetch time plus 15 seconds
            // apart.
            delay(15_000)
        }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.screen),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTopBar("CLOCK'S DEAD", onBack)
        // A local copy lets the when branches smart-cast the delegated state.
        val list = rows
        // Branch order matters: if the first fetch fails, the status shows unavailable, and a
        // later success switches it to a count such as "3 OFF THE CLOCK…".
        val status = when {
            failed -> "BOARD UNAVAILABLE"
            list == null -> "READING THE LEDGER…"
            list.isEmpty() -> "NOTHING HAS RUN OUT RECENTLY"
            else -> "${list.size} OFF THE CLOCK · STILL TRADEABLE · SCORES LIKE ANY OTHER"
        }
        Label(status, Modifier, 8)
        Spacer(Modifier.height(10.dp))
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id keeps each card's identity across refreshes, so ids must be unique
            // within one fetch.
            items(rows ?: emptyList(), key = { it.id }) { r ->
                // Off the clock still counts: graded like any other runner.
                SignalCard(
                    runner = r,
                    onSend = { onSend(r) },
                    onOpenForm = { onOpenForm(r) },
                    onAppearance = { onOpenTrail(r) },
                    onOpen = { onOpenPeek(r) },
                    onActivate = { onOpenChart(r) },
                )
            }
        }
    }
}
