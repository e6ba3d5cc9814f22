/*
 * Two Compose screens make up token search, and they share a search bar, chain chips and row
 * builders. SearchScreen keeps the query and chain in local state. Once typing pauses it forwards
 * a TEXT query through onSearch, while an ADDRESS query goes to onOpenAddress, but only on submit
 * or paste. SearchResultsScreen seeds its own state from initialQ and initialChain. A
 * LaunchedEffect keyed on query, chain and `more` runs searchRequest off the main thread and
 * writes result, err and loading, which the LazyColumn reads on each recomposition. The row
 * composables turn Run, RecentEntry and SearchItem fields into text through SearchLogic and Fmt.
 */
package online.galvivio.runner.ui.screens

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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.QueryKind
import online.galvivio.runner.data.RecentEntry
import online.galvivio.runner.data.Run
import online.galvivio.runner.data.SearchLogic
import online.galvivio.runner.net.SearchApi
import online.galvivio.runner.net.SearchItem
import online.galvivio.runner.net.SearchResult
import online.galvivio.runner.ui.components.Body
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.RhChainMark
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.components.Value
import online.galvivio.runner.ui.theme.Fonts
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * Token search, in two screens:
 *  - [SearchScreen]        — query field with PASTE, chain chips, then the
 *    YOU HOLD and RECENT sections and a note on what search covers.
 *  - [SearchResultsScreen] — query field with CLEAR, chain chips and the
 *    result list with its summary, notes and ranking footer.
 *
 * A query that reads as an address hands off to the token screen instead of
 * running a text search.
 */

private const val DEBOUNCE_MS = 250L

/* Min query length before anything searches. */
private const val MIN_CHARS = 1

/**
 * Each pair holds an id and a chip label. The id is what the chain state stores and what onSearch
 * and searchRequest receive. "all" is the default on both screens, and ChainChips draws the chips
 * in this list order.
 */
private val CHAINS = listOf("all" to "ALL", "solana" to "SOLANA", "robinhood" to "ROBINHOOD")

/** Browse state — before any query. Held runs and recents are passed in,
 *  navigation is left to the callbacks. */
@Composable
fun SearchScreen(
  held: List<Run>,
  recents: List<RecentEntry>,
  onBack: () -> Unit,
  onOpenAddress: (String) -> Unit,
  onSearch: (q: String, chain: String) -> Unit,
  onOpenHeld: (Run) -> Unit,
  onOpenRecent: (RecentEntry) -> Unit,
) {
  val ctx = LocalContext.current
  val focus = remember { FocusRequester() }
  // The query is a TextFieldValue rather than a String so that the paste branch can put the cursor
  // after the pasted text.
  var query by remember { mutableStateOf(TextFieldValue("")) }
  var chain by remember { mutableStateOf("all") }
  // q is read during composition, so submit, the debounce key and onSubmit all see the current
  // text.
  val q = query.text

  // Submit the query — an address hands off to the token screen; anything
  // else searches.
  fun submit(text: String) {
    val b = text.trim()
    // Since MIN_CHARS is 1, only text that is empty after trimming stops here. For example, "   "
    // trims to "" and nothing happens.
    if (b.length < MIN_CHARS) return
    // The address branch ignores the selected chain; only a text search passes it on.
    if (SearchLogic.classify(b) == QueryKind.ADDRESS) onOpenAddress(b)
    else onSearch(b, chain)
  }

  // Request focus shortly after the screen appears.
  LaunchedEffect(Unit) {
    // The delay lets the field attach its focusRequester first. runCatching keeps a throw from
    // requestFocus, such as one from a requester not yet attached, from failing the effect.
    delay(200)
    runCatching { focus.requestFocus() }
  }
  // Debounce the nav to the results screen: ≈250ms after typing stops, once
  // the trimmed query is non-empty, and only for a text query.
  LaunchedEffect(q, chain) {
    // Each keystroke or chip change restarts this effect and cancels a pending delay. Typing
    // "bonk" quickly therefore calls onSearch("bonk", chain) once, 250 ms after the last key.
    val b = q.trim()
    if (b.length < MIN_CHARS) return@LaunchedEffect
    delay(DEBOUNCE_MS)
    // A query classified as ADDRESS never navigates from here. It waits for submit or comes in
    // through PASTE.
    if (SearchLogic.classify(b) == QueryKind.TEXT) onSearch(b, chain)
  }

  Column(
    Modifier
      .fillMaxSize()
      .background(RT.void)
      .padding(horizontal = Space.screen)
  ) {
    ScreenTopBar("SEARCH", onBack)

    // PASTE reads the clipboard on tap. Submit reuses the same submit path as the keyboard Search
    // action.
    SearchBar(
      value = query,
      onValueChange = { query = it },
      requester = focus,
      leadingLabel = "PASTE",
      leadingColor = RT.cyan,
      onLeadingClick = {
        val clip = readClipboard(ctx).orEmpty()
        if (clip.isNotBlank()) {
          // An address hands straight to the token screen; anything else
          // fills the query for the user to search.
          if (SearchLogic.classify(clip) == QueryKind.ADDRESS) {
            // The field is emptied before the hand-off so that the address is not left behind as
            // query text.
            query = TextFieldValue("")
            onOpenAddress(clip)
          } else {
            // The cursor is placed at the end of the pasted text. The new text also changes q, so
            // a pasted name moves to results through the debounce, 250 ms later, with no submit.
            query = TextFieldValue(clip, TextRange(clip.length))
          }
        }
      },
      onSubmit = { submit(q) },
    )

    // Changing the chain restarts the debounce too. With a text query already typed, a chip tap
    // alone leads to onSearch with the new chain.
    ChainChips(selected = chain, onSelect = { chain = it })

    // A plain scrolling Column is used, so every held and recent row is composed at once rather
    // than lazily.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
      // YOU HOLD — runs passed in by the caller.
      if (held.isNotEmpty()) {
        Label("YOU HOLD", size = 8, tracking = 0.18f)
        Spacer(Modifier.height(6.dp))
        // Each row's click captures its own Run, so onOpenHeld gets the tapped entry.
        held.forEach { r -> HeldRow(r) { onOpenHeld(r) } }
        Spacer(Modifier.height(10.dp))
      }
      // RECENT — entries passed in by the caller.
      if (recents.isNotEmpty()) {
        Label("RECENT", size = 8, tracking = 0.18f)
        Spacer(Modifier.height(6.dp))
        recents.forEach { e -> RecentRow(e) { onOpenRecent(e) } }
        Spacer(Modifier.height(10.dp))
      }
      // Reassurance: search reaches the whole public market, not just runners.
      AnythingNote()
      Spacer(Modifier.height(28.dp))
    }
  }
}

/** Results state. The query and chain come in as the initial values. */
@Composable
fun SearchResultsScreen(
  initialQ: String,
  initialChain: String,
  onClear: () -> Unit,
  onOpen: (SearchItem) -> Unit,
  onOpenAddress: (String) -> Unit,
) {
  val focus = remember { FocusRequester() }
  // The remember is keyed on initialQ. A new initialQ from the caller rebuilds the field with the
  // cursor at the end and drops any local edits.
  var query by remember(initialQ) { mutableStateOf(TextFieldValue(initialQ, TextRange(initialQ.length))) }
  // A blank initialChain falls back to "all", so "" becomes "all".
  var chain by remember(initialChain) { mutableStateOf(initialChain.ifBlank { "all" }) }
  var more by remember { mutableStateOf(false) }   // set by MORE, reset on query or chain change
  // result, err and loading are written only by the search effect and read by the list below. The
  // only other write is MORE flipping `more`, which re-keys the effect.
  var result by remember { mutableStateOf<SearchResult?>(null) }
  var err by remember { mutableStateOf<String?>(null) }
  var loading by remember { mutableStateOf(false) }

  val q = query.text
  // Clock for the per-row relative age; taken again whenever the result changes.
  val now = remember(result) { System.currentTimeMillis() }

  // The focus request is delayed for the same reason as on the browse screen.
  LaunchedEffect(Unit) {
    delay(200)
    runCatching { focus.requestFocus() }
  }

  // Debounced search keyed on query + chain + `more`; a new key cancels the
  // search in flight.
  LaunchedEffect(q, chain, more) {
    val b = q.trim()
    // An empty query clears every state. The summary then shows "0 tokens…" and the list shows
    // nothing below it, because result is null.
    if (b.length < MIN_CHARS) { result = null; err = null; loading = false; return@LaunchedEffect }
    // A MORE tap also waits through this delay, because `more` is one of the keys.
    delay(DEBOUNCE_MS)
    loading = true
    // searchRequest runs on Dispatchers.IO and returns a Result. The effect resumes on the
    // composition's dispatcher before writing any state.
    val r = withContext(Dispatchers.IO) { searchRequest(b, chain, more) }
    loading = false
    // Success replaces the list and clears the error. Failure sets err from SearchApi.errorLabel
    // but keeps the previous result, so the old rows stay below the error text.
    r.onSuccess { result = it; err = null }
      .exceptionOrNull()?.let { err = SearchApi.errorLabel(it) }
  }

  // The ranking sentence is recomputed from result?.rankBy, which is null before the first result.
  // The same string feeds the uppercased summary label and the footer.
  val ranked = SearchLogic.rankedBySentence(result?.rankBy)

  Column(
    Modifier
      .fillMaxSize()
      .background(RT.void)
      .padding(horizontal = Space.screen)
  ) {
    ScreenTopBar("RESULTS", onClear)

    // onSubmit acts only on an address. A text query is already being searched by the effect, so
    // pressing Search with text does nothing here.
    SearchBar(
      value = query,
      onValueChange = { query = it; more = false },
      requester = focus,
      leadingLabel = "CLEAR",
      leadingColor = RT.ashDim,
      onLeadingClick = onClear,
      // Submitting an address while viewing results hands off to the token.
      onSubmit = { val b = q.trim(); if (b.isNotEmpty() && SearchLogic.classify(b) == QueryKind.ADDRESS) onOpenAddress(b) },
    )
    // Resetting `more` on a chain change, as with a query change, makes each new search start from
    // the shorter list.
    ChainChips(selected = chain, onSelect = { chain = it; more = false })

    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
      // Summary — ranking, searching state, error or match count.
      item {
        // The delegated var is copied to a local val so that the when branch can use it as a
        // non-null String.
        val e = err
        Column(Modifier.fillMaxWidth().padding(bottom = 2.dp)) {
          Label("RESULTS · RANKED BY ${ranked.uppercase()}", size = 8, tracking = 0.18f)
          Spacer(Modifier.height(1.dp))
          // Priority runs loading, then error, then count. While a search is in flight
          // "SEARCHING…" hides an earlier error, and the count falls back to 0 when result is
          // null.
          when {
            loading -> Text(
              "SEARCHING…",
              style = monoPx(9, FontWeight.Bold, 0.16f),
              color = RT.butter,
            )
            e != null -> Text(e, color = RT.blood, style = monoPx(10))
            else -> Body(
              "${result?.items?.size ?: 0} tokens matching on Solana and Robinhood.",
              size = 10,
            )
          }
        }
      }

      val r = result
      if (r != null) {
        // The empty card needs an empty list, no search running and no error. During a new search,
        // or after a failure, no empty card appears.
        if (r.items.isEmpty() && !loading && err == null) item {
          Column(
            Modifier
              .fillMaxWidth()
              .clip(Radius.md)
              .background(RT.gain.copy(alpha = 0.08f), Radius.md)
              .border(1.dp, RT.gain.copy(alpha = 0.3f), Radius.md)
              .padding(horizontal = 11.dp, vertical = 9.dp)
          ) {
            Label("🎉 NO MATCHES", size = 8, color = RT.gain)
            Spacer(Modifier.height(3.dp))
            Body(
              "Nothing on Solana or Robinhood matches that. Check the spelling, try the contract address, or search the ticker.",
              size = 11,
            )
          }
        }
        // The rows have no key, so Compose tracks them by position when the list changes.
        items(r.items) { item ->
          ResultRow(item, now) { onOpen(item) }
        }
        // Truncated result — MORE asks for the longer list.
        if (r.truncated && !more) item {
          Row(
            Modifier
              .fillMaxWidth()
              .clip(Radius.sm)
              .background(RT.rail.copy(alpha = 0.45f), Radius.sm)
              .border(1.dp, RT.rail, Radius.sm)
              .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Label("MORE RESULTS AVAILABLE", size = 8)
            Spacer(Modifier.weight(1f))
            Text(
              "MORE",
              style = monoPx(9, FontWeight.Bold, 0.16f),
              color = RT.butter,
              modifier = Modifier
                .heightIn(min = Space.hit)
                .clickable { more = true }
                .wrapContentHeight(),
            )
          }
        }
        // Notes returned with the result, in their own section.
        if (r.notes.isNotEmpty()) item {
          Column(
            Modifier
              .fillMaxWidth()
              .clip(Radius.sm)
              .border(1.dp, RT.butter.copy(alpha = 0.2f), Radius.sm)
              .padding(horizontal = 10.dp, vertical = 8.dp)
          ) {
            Label("RPC NOTES", size = 8, color = RT.butter)
            // Each note destructures into a symbol and its text, shown as a butter symbol beside a
            // wrapped note.
            r.notes.forEach { (sym, note) ->
              Row(Modifier.fillMaxWidth().padding(top = 3.dp), verticalAlignment = Alignment.Top) {
                Value(sym, size = 8, color = RT.butter)
                Spacer(Modifier.width(8.dp))
                // Long notes are cut to two lines with an ellipsis, so one note cannot push the
                // footer far down.
                Text(
                  note,
                  color = RT.ashDim,
                  style = monoPx(9, tracking = 0.04f),
                  maxLines = 2,
                  overflow = TextOverflow.Ellipsis,
                  modifier = Modifier.weight(1f),
                )
              }
            }
          }
        }
        // Footer — the ranking disclosure.
        item { RankedByLine(ranked) }
      }
    }
  }
}

/* ── search bar — query field with a PASTE/CLEAR action ─────────────────── */

@Composable
private fun SearchBar(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  requester: FocusRequester,
  leadingLabel: String,
  leadingColor: Color,
  onLeadingClick: () -> Unit,
  onSubmit: () -> Unit,
) {
  // The whole row is clickable and focuses the field, so a tap on the icon or the padding also
  // raises the keyboard.
  Row(
    Modifier
      .fillMaxWidth()
      .clip(Radius.md)
      .background(RT.pit)
      .border(1.dp, RT.butter, Radius.md)
      .clickable { requester.requestFocus() }
      .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("🔍", style = monoPx(12))
    Spacer(Modifier.width(8.dp))
    // singleLine together with ImeAction.Search makes the keyboard action key call onSubmit
    // instead of inserting a newline.
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      cursorBrush = SolidColor(RT.butter),
      textStyle = TextStyle(color = RT.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Fonts.mono),
      singleLine = true,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
      modifier = Modifier
        .weight(1f)
        .focusRequester(requester),
      decorationBox = { inner ->
        Box {
          // The placeholder sits in the same Box under the inner field and is drawn only while the
          // text is empty.
          if (value.text.isEmpty()) {
            Text("name, symbol or contract", color = RT.ashDim, style = monoPx(11, tracking = 0.02f))
          }
          inner()
        }
      },
    )
    Spacer(Modifier.width(8.dp))
    // heightIn keeps the action at the minimum tap height, and wrapContentHeight then centres the
    // label inside that height.
    Text(
      leadingLabel,
      style = monoPx(9, FontWeight.Bold, 0.14f),
      color = leadingColor,
      modifier = Modifier
        .heightIn(min = Space.hit)
        .clickable { onLeadingClick() }
        .wrapContentHeight()
        .padding(start = 6.dp),
    )
  }
}

/* ── chain chips — ALL / SOLANA / ROBINHOOD, butter-tinted when selected ── */

@Composable
private fun ChainChips(selected: String, onSelect: (String) -> Unit) {
  Row(
    Modifier.fillMaxWidth().padding(vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(5.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Every chip has weight 1f, so the three share the width equally. A selected id that matches
    // no entry highlights no chip.
    CHAINS.forEach { (id, label) ->
      val on = id == selected
      val color = if (on) RT.butter else RT.ashDim
      Text(
        label,
        style = monoPx(9, FontWeight.Medium, 0.10f),
        color = color,
        textAlign = TextAlign.Center,
        modifier = Modifier
          .weight(1f)
          .heightIn(min = Space.hit)
          .clip(Radius.xs)
          .background(if (on) RT.butter.copy(alpha = 0.12f) else androidx.compose.ui.graphics.Color.Transparent)
          .border(1.dp, if (on) RT.butter.copy(alpha = 0.4f) else RT.rail, Radius.xs)
          .clickable { onSelect(id) }
          .wrapContentHeight(),
      )
    }
  }
}

/* ── YOU HOLD / RECENT rows ─────────────────────────────────────────────── */

@Composable
private fun HeldRow(r: Run, onOpen: () -> Unit) {
  // Chevron tint from the run's own P&L — ash when there is none.
  val pnl = r.pnlPct
  // Both the ledger flag and a non-NaN value are required. Without the NaN check, NaN >= 0 is
  // false and a missing P&L would show as a loss in blood.
  val hasPnl = r.hasLedgerEntry && !pnl.isNaN()
  val dot = when {
    !hasPnl -> RT.ashDim
    // A P&L of exactly 0 counts as a gain.
    pnl >= 0 -> RT.gain
    else -> RT.blood
  }
  ListRow(onClick = onOpen) {
    TokenAvatar(r.symbol, 28, mint = r.mint)
    Spacer(Modifier.width(9.dp))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Value("$" + r.symbol, size = 13)
        if (r.isRh) { Spacer(Modifier.width(6.dp)); RhChainMark() }
      }
      // The subtitle shows stake, quote currency and P&L percent, with "—" in place of the percent
      // when hasPnl is false.
      Text(
        "${Fmt.sol(r.stakeSol)} ${r.quoteCcy} · ${if (hasPnl) Fmt.pct(pnl) else "—"}",
        color = RT.ashDim,
        style = monoPx(9, tracking = 0.06f),
        maxLines = 1,
      )
    }
    Text("›", color = dot, style = displayPx(16))
  }
}

@Composable
private fun RecentRow(e: RecentEntry, onOpen: () -> Unit) {
  // A blank symbol falls back to the short contract form, and the name line below falls back the
  // same way.
  val sym = e.symbol.ifBlank { SearchLogic.shortCa(e.mint) }
  ListRow(onClick = onOpen) {
    TokenAvatar(sym, 28, mint = e.mint)
    Spacer(Modifier.width(9.dp))
    Column(Modifier.weight(1f)) {
      Value("$" + sym, size = 13)
      Text(
        e.name.ifBlank { SearchLogic.shortCa(e.mint) },
        color = RT.ashDim,
        style = monoPx(9, tracking = 0.04f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    ChainBadge(e.chain)
    Spacer(Modifier.width(8.dp))
    Text("›", color = RT.ashDim, style = displayPx(16))
  }
}

/** Bordered pit row with a minimum tap height. */
@Composable
private fun ListRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
  // The 3 dp outer padding comes before heightIn and clip, so the gap lies outside the border and
  // the tap area. The bordered area is at least Space.hit tall.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(vertical = 3.dp)
      .heightIn(min = Space.hit)
      .clip(Radius.md)
      .background(RT.pit)
      .border(1.dp, RT.rail, Radius.md)
      .clickable { onClick() }
      .padding(horizontal = 10.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) { content() }
}

/* ── result row — two lines, venue + CA prefix on the second ────────────── */

@Composable
private fun ResultRow(item: SearchItem, now: Long, onOpen: () -> Unit) {
  val sym = item.symbol.ifBlank { SearchLogic.shortCa(item.mint) }
  // Venue prefers the launchpad, then the venue, then "—". For example, a blank launchpad with
  // venue "raydium" shows "RAYDIUM".
  val venue = item.launchpad.ifBlank { item.venue }.ifBlank { "—" }
  val mc = SearchLogic.fmtMcap(item.mcap)
  val lq = SearchLogic.fmtLiq(item.liq, item.chain)
  // Age is measured against the screen's now, not the current time, so it matches the moment the
  // result arrived.
  val age = SearchLogic.relativeAge(item.created, now)
  val why = SearchLogic.matchLabel(item.match)
  Column(
    Modifier
      .fillMaxWidth()
      .clip(Radius.md)
      .background(RT.pit)
      .border(1.dp, RT.rail, Radius.md)
      .clickable { onOpen() }
      .padding(horizontal = 11.dp, vertical = 9.dp)
  ) {
    // LINE 1 — avatar · symbol + name · chain badge + age.
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Unlike the held and recent rows, result rows pass the item's image to the avatar.
      TokenAvatar(sym, 26, item.image, item.mint)
      Spacer(Modifier.width(8.dp))
      Column(Modifier.weight(1f)) {
        Value("$" + sym, size = 13)
        if (item.name.isNotBlank()) {
          Text(
            item.name,
            color = RT.ashDim,
            style = monoPx(9, tracking = 0.04f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      // The chain badge and age are right-aligned in their own column, so the name column takes
      // the rest of the width.
      Column(horizontalAlignment = Alignment.End) {
        ChainBadge(item.chain)
        Spacer(Modifier.height(3.dp))
        Text(age, color = RT.ashDim, style = monoPx(9, tracking = 0.06f))
      }
    }
    Spacer(Modifier.height(6.dp))
    // LINE 2 — LAUNCHPAD/VENUE · MCAP · LIQ · CA prefix (never the full
    //   address), one line.
    val line2 = "${venue.uppercase()} · MCAP $mc · LIQ $lq · CA ${SearchLogic.shortCa(item.mint)}"
    Text(
      line2,
      color = RT.ash,
      style = monoPx(9, tracking = 0.04f),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // The match-reason line appears only when SearchLogic.matchLabel returns non-blank text for
    // this item.
    if (why.isNotBlank()) {
      Spacer(Modifier.height(4.dp))
      Text(why, color = RT.ashDim.copy(alpha = 0.8f), style = monoPx(8, tracking = 0.12f))
    }
  }
}

/* ── chain badge — ROBINHOOD in cyan, anything else SOLANA in gain ─────── */

@Composable
private fun ChainBadge(chain: String) {
  // Any chain that isRhChain rejects is labelled SOLANA, including blank or unknown values.
  val rh = SearchLogic.isRhChain(chain)
  val tone = if (rh) RT.cyan else RT.gain
  Text(
    if (rh) "ROBINHOOD" else "SOLANA",
    style = monoPx(7, FontWeight.Bold, 0.10f),
    color = tone,
    modifier = Modifier
      .clip(Radius.sm)
      .background(tone.copy(alpha = 0.14f), Radius.sm)
      .border(1.dp, tone.copy(alpha = 0.5f), Radius.sm)
      .padding(horizontal = 4.dp, vertical = 2.dp),
  )
}

@Composable
private fun AnythingNote() {
  // The card's text is fixed and takes no input, and it appears only on the browse screen below
  // the held and recent sections.
  Column(
    Modifier
      .fillMaxWidth()
      .clip(Radius.md)
      .background(RT.cyan.copy(alpha = 0.08f), Radius.md)
      .border(1.dp, RT.cyan.copy(alpha = 0.32f), Radius.md)
      .padding(horizontal = 11.dp, vertical = 9.dp)
  ) {
    Label("🐀 ANYTHING ON CHAIN", size = 8, color = RT.cyan, tracking = 0.11f)
    Spacer(Modifier.height(3.dp))
    Body(
      "Search reaches every token on Solana and Robinhood, not just runners. Nothing you find here is a signal — it is a token you went looking for.",
      size = 11,
    )
  }
}

/** Footer line naming what the results are ranked by. */
@Composable
private fun RankedByLine(sentence: String) {
  // The footer prints the sentence as given, while the summary label shows the same text in
  // uppercase.
  Text(
    sentence,
    color = RT.ashDim,
    style = monoPx(8, tracking = 0.10f),
  )
}

/* ── shared logic ───────────────────────────────────────────────────────── */

private fun readClipboard(ctx: Context): String? {
  val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  // Only the first clip item is read. coerceToText turns non-text items into text, and the result
  // is trimmed. The function returns null when there is no primary clip or the clip holds no
  // items.
  return cm.primaryClip?.let { if (it.itemCount > 0) it.getItemAt(0).coerceToText(ctx)?.toString()?.trim() else null }
}
