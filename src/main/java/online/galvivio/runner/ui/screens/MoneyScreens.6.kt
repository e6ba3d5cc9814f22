package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.net.WithdrawApi
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun WithdrawalsScreen(onBack: () -> Unit) {
    // Null means the load has not finished; the header shows "…" and the empty-state block stays
    // hidden until a list arrives.
    var rows by remember { mutableStateOf<List<WithdrawApi.Withdrawal>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Loads the history once; a failure leaves an empty list and a trimmed error message.
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { loadWithdrawals() }
        r.onSuccess {
            rows = it
            err = null
        }
        r.onFailure {
            rows = emptyList()
            // A failure whose message is null leaves err null, so the plain empty-state text shows
            // instead of an error.
            err = it.message?.take(140)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        MoneyHeader("WITHDRAWALS", rows?.let { "${it.size} ALL TIME" } ?: "…")

        // An empty list comes from either a finished load with no rows or a failure, and err
        // decides which text shows.
        if (rows?.isEmpty() == true) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.screen, vertical = deckDp(26)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    err ?: "NOTHING HAS LEFT YET",
                    color = if (err != null) RT.blood else RT.ashDim,
                    style = monoPx(9, letterSpacing = 0.1f),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The weight gives the list whatever height the header and empty-state block leave.
        LazyColumn(Modifier.weight(1f).padding(horizontal = Space.screen)) {
            items(rows ?: emptyList<WithdrawApi.Withdrawal>()) { w ->
                ListRow(
                    label = formatCents(w.amountCents),
                    sub =
                        buildString {
                            // When u returns null, the status reads GOT.
                            append((u(w.status) ?: "GOT").uppercase())
                            append(" · ")
                            append(relTime(w.createdAtMs).uppercase())
                        },
                )
            }
            // The trailing gap is added even when there are no rows.
            item { Spacer(Modifier.height(Space.cardGap)) }
        }
    }
}
