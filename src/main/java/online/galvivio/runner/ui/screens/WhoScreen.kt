/*
 * Shows a live board of recent buys that refreshes itself, with a second "callers" tab that has no
 * data behind it. WhoScreen polls WhoWatch.fetchBoard in a loop and keeps the result, a live flag
 * and an error text in Compose state. The header, the status line and the list are all drawn from
 * that state. WhoTab draws the tab buttons. WhoRow draws one buy, and tapping it copies the buy's
 * mint (or its handle) to the clipboard before handing the buy to onOpenRat.
 */
package online.galvivio.runner.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import online.galvivio.runner.data.WhoBuy
import online.galvivio.runner.net.WhoWatch
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun WhoScreen(
  onOpenRat: (WhoBuy) -> Unit = {},
) {
  val context = LocalContext.current
  // Tab index, where 0 is hot pairs and 1 is callers. Like the other state here, it is held with
  // remember, so it is lost when the composable leaves the composition.
  var tab by remember { mutableStateOf(0) }
  var buys by remember { mutableStateOf<List<WhoBuy>>(emptyList()) }
  var live by remember { mutableStateOf(false) }
  var loadErr by remember { mutableStateOf<String?>(null) }

  // Poll the board every 8 seconds while the screen is shown.
  LaunchedEffect(Unit) {
    while (isActive) {
      // The fetch runs on the IO dispatcher. runCatching turns a thrown exception into a Result,
      // so one failed fetch does not end the loop. The state writes below run back on the effect's
      // own context.
      val res = withContext(Dispatchers.IO) { runCatching { WhoWatch.fetchBoard() } }
      res.onSuccess { list ->
        buys = list
        live = list.isNotEmpty()
        // An empty but successful fetch clears the live flag and sets a "BOARD QUIET" message,
        // which the status line then shows instead of the default hint.
        loadErr = if (list.isEmpty()) "BOARD QUIET" else null
      }
      // On failure the previous buys are kept on screen; only the message and the live flag
      // change. The message is cut to 40 characters, and the fallback text is used when the
      // exception has no message.
      res.onFailure { e ->
        loadErr = e.message?.take(40) ?: "WHO LOAD FAILED"
        live = false
      }
      // delay is cancellable, so leaving the screen stops the loop either here or at the isActive
      // check.
      delay(8000)
    }
  }

  // The callers tab has no feed yet, so it always shows an empty list.
  val list = when (tab) {
    0 -> buys
    else -> emptyList()
  }

  Column(
    Modifier
      .fillMaxSize()
      .background(RT.void),
  ) {
    // Header
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = Space.screen, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      WheelMark(28)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text(
          "WHO IS BUYING", color = RT.ashDim,
          style = monoPx(9, letterSpacing = 0.14f),
        )
        Text(
          if (tab == 0) "HOT PAIRS" else "CALLERS", color = RT.ink,
          style = displayPx(18, FontWeight.Bold),
        )
      }
      // A pill reading "👁 LIVE" only after a fetch returns a non-empty list; otherwise it shows an
      // ellipsis.
      Text(
        if (live) "👁 LIVE" else "…",
        color = RT.ink,
        style = monoPx(9, FontWeight.Medium, letterSpacing = 0.06f),
        modifier = Modifier
          .clip(Radius.pill)
          .background(Brush.linearGradient(listOf(RT.cyan, RT.violet)))
          .padding(horizontal = 10.dp, vertical = 5.dp),
      )
    }

    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = Space.screen)
        .padding(bottom = 8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // A 6dp status dot, green when live and amber otherwise. The 5dp top padding lowers it
      // against the top-aligned text.
      Box(
        Modifier
          .padding(top = 5.dp)
          .size(6.dp)
          .background(
            if (live) RT.gain else RT.amber,
            CircleShape,
          ),
      )
      Spacer(Modifier.width(7.dp))
      Text(
        when {
          // The callers tab always shows this fixed message, even when loadErr is set.
          tab == 1 -> "CALLERS NEED LANVIRA · COMING WITH WALLET"
          else -> loadErr ?: "LIVE BOARD · TAP TO COPY MINT"
        },
        color = RT.ashDim,
        style = monoPx(9, letterSpacing = 0.08f),
      )
    }

    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = Space.screen)
        .padding(bottom = 9.dp),
      horizontalArrangement = Arrangement.spacedBy(5.dp),
      verticalAlignment = Alignment.Top,
    ) {
      WhoTab(
        "HOT PAIRS", tab == 0,
        modifier = Modifier.weight(1f),
        onClick = { tab = 0 },
      )
      WhoTab(
        "CALLERS", tab == 1,
        modifier = Modifier.weight(1f),
        onClick = { tab = 1 },
      )
    }

    // On tab 0 the placeholder appears before the first successful fetch, after a quiet board, and
    // after failures while no data has loaded yet.
    if (list.isEmpty()) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
          if (tab == 1) "NO CALLERS YET" else "NO HOT PAIRS",
          color = RT.ashDim,
          style = monoPx(10, letterSpacing = 0.12f),
        )
      }
    } else {
      LazyColumn(
        Modifier
          .fillMaxSize()
          .padding(horizontal = Space.screen),
        contentPadding = PaddingValues(bottom = 28.dp),
      ) {
        items(
          list.size,
          key = { i -> list[i].let { it.mint.ifBlank { it.handle + it.token } } + "#" + i },
          contentType = { null },
        ) { i ->
          val buy = list[i]
          // The click lambda is rebuilt only when the buy, the context or the callback changes.
          val onClick = remember(buy, context, onOpenRat) {
            {
              // The clipboard gets the mint, or only the handle when the mint is blank, which
              // differs from the handle-plus-token fallback used in the row key.
              val key = if (buy.mint.isBlank()) buy.handle else buy.mint
              val cm =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
              cm.setPrimaryClip(ClipData.newPlainText("mint", key))
              // The copy happens before navigation, so the mint is on the clipboard by the time
              // onOpenRat runs.
              onOpenRat(buy)
            }
          }
          WhoRow(buy, onClick)
        }
      }
    }
  }
}

@Composable
private fun WhoTab(
  label: String,
  selected: Boolean,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  // Clip comes before background and clickable so the fill and the ripple follow the rounded
  // shape. wrapContentHeight is applied last so the label centres vertically within the minimum
  // touch height.
  Text(
    label,
    modifier = modifier
      .heightIn(min = Space.hit)
      .clip(Radius.xs)
      .background(
        if (selected) RT.butter.copy(alpha = 0.12f) else Color.Transparent,
      )
      .border(
        1.dp,
        if (selected) RT.butter.copy(alpha = 0.4f) else RT.rail,
        Radius.xs,
      )
      .clickable(onClick = onClick)
      .wrapContentHeight(),
    color = if (selected) RT.butter else RT.ashDim,
    style = monoPx(9, FontWeight.Medium, letterSpacing = 0.1f),
    textAlign = TextAlign.Center,
  )
}

@Composable
private fun WhoRow(buy: WhoBuy, onTradeInRatty: () -> Unit) {
  // Profitable buys get a translucent green border instead of the rail colour. The inner padding
  // comes after clickable, so the padded area also takes taps.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(vertical = 4.dp)
      .heightIn(min = Space.hit)
      .clip(Radius.md)
      .background(RT.pit)
      .border(
        1.dp,
        if (buy.inProfit) RT.gain.copy(alpha = 0.34f)
        else RT.rail,
        Radius.md,
      )
      .clickable(onClick = onTradeInRatty)
      .padding(horizontal = 10.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The avatar symbol drops a leading "$"; for example, "$ABC" becomes "ABC", while the
    // right-hand column still shows the raw token.
    TokenAvatar(
      symbol = buy.token.removePrefix("$"),
      size = 34,
      url = buy.image,
      mint = buy.mint,
    )
    Spacer(Modifier.width(9.dp))
    Column(Modifier.weight(1f)) {
      Text(
        buy.handle, color = RT.ink,
        style = displayPx(13, FontWeight.Bold),
      )
      Text(
        "${buy.addrShort} · ${buy.ago}",
        color = RT.ashDim,
        style = monoPx(9, letterSpacing = 0.06f),
      )
    }
    Column(horizontalAlignment = Alignment.End) {
      Text(
        buy.token, color = RT.ink,
        style = displayPx(12, FontWeight.Bold),
      )
      Text(
        buy.sizeLabel,
        color = RT.gain,
        style = monoPx(9),
      )
    }
  }
}
