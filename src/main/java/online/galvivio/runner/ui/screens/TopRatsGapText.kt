/*
 * Shows a centered line saying how much more is needed to reach the top 40 of the board. The
 * amount is formatted by Fmt.sol and followed by the current quote.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.monoPx

private class TopRatsGapText(
    private val gap: Double?,
    private val quote: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading quote.value here makes the text recompose when the quote changes. Because gap is
        // nullable, what is shown when it is absent depends on Fmt.sol.
        Text(
            "+${Fmt.sol(gap)} ${quote.value} TO CRACK THE TOP 40",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = RT.butter,
            textAlign = TextAlign.Center,
            style = monoPx(9, tracking = 0.09f),
        )
    }
}
