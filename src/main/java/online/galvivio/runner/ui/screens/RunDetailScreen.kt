package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Outcome
import online.galvivio.runner.data.Run
import online.galvivio.runner.data.WatcherState
import online.galvivio.runner.net.ActionRuns
import online.galvivio.runner.net.Bar
import online.galvivio.runner.net.BailExec
import online.galvivio.runner.net.ButterRepo
import online.galvivio.runner.net.PitFeed
import online.galvivio.runner.ui.components.ChartLevel
import online.galvivio.runner.ui.components.ChartStack
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.SheetUp
import online.galvivio.runner.ui.components.SummaryRow
import online.galvivio.runner.ui.components.WatcherStrip
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * One run: the closed receipt once it has closed, else the live chart with its arms (each
 * opens [ArmsSheet]), TOP UP ([TopUpSheet]), MOVE CHEESE and hold-to-bail.
 */
@Composable
fun RunDetailScreen(
    run: Run,
    watcher: WatcherState,
    onBail: (Run) -> Unit,
    onTopUp: (Run, Double) -> Unit,
    onMoveCheese: (Run) -> Unit,
    onFeedTheStash: () -> Unit,
    onSeeTheHaul: () -> Unit,
    onRunItAgain: () -> Unit,
    onBack: () -> Unit,
) {
    val closed = LocalRuns.closedOutcome(run.id)
    if (closed != null || LocalRuns.snapshot().none { it.id == run.id }) {
        var settled by remember(run.id) { mutableStateOf<ActionRuns.Settled?>(null) }
        LaunchedEffect(run.id) { run.positionId?.let { settled = withContext(Dispatchers.IO) { fetchSettled(it) } } }
        val s = settled
        val closedBy = when (s?.outcome?.lowercase()) {
            "cheesed", "cheese" -> ClosedBy.CHEESE
            "snapped", "floor" -> ClosedBy.FLOOR
            "tail" -> ClosedBy.TAIL
            "curfew" -> ClosedBy.CURFEW
            "bailed" -> ClosedBy.BAILED
            else -> when (closed) {
                Outcome.CHEESED -> ClosedBy.CHEESE
                Outcome.SNAPPED -> ClosedBy.FLOOR
                Outcome.BAILED -> ClosedBy.BAILED
                null -> ClosedBy.UNKNOWN
            }
        }
        RunClosedScreen(
            run, closedBy,
            pnl = s?.realizedUsd ?: s?.realizedSol,
            cashIn = s?.costUsd ?: s?.costSol,
            cashOut = s?.proceedsUsd ?: s?.proceedsSol,
            fee = s?.feesUsd ?: s?.feesSol,
            onSeeTheHaul = onSeeTheHaul, onRunItAgain = onRunItAgain, onBack = onBack,
        )
        return
    }

    val scope = rememberCoroutineScope()
    var cur by remember(run.id) { mutableStateOf(run) }
    var bars by remember(run.id) { mutableStateOf<List<Bar>>(emptyList()) }
    var ohlc by remember { mutableStateOf(false) }
    var armSheet by remember { mutableStateOf<Arm?>(null) }
    var allArms by remember { mutableStateOf(false) }
    var armsSaving by remember { mutableStateOf(false) }
    var armsError by remember { mutableStateOf<String?>(null) }
    var topUp by remember { mutableStateOf(false) }
    var stash by remember { mutableStateOf<Double?>(null) }
    val holding = remember { mutableStateOf(false) }

    // The run re-reads from LocalRuns each second (the race loop applies live prices there).
    LaunchedEffect(run.id) {
        while (true) {
            LocalRuns.get(run.id)?.let { cur = it }
            fetchBars(cur)?.let { bars = it }
            delay(1000)
        }
    }
    LaunchedEffect(topUp) {
        if (topUp) stash = withContext(Dispatchers.IO) {
            runCatching { BailExec.solanaAddress()?.let { ButterRepo.walletBalance(it, "solana").native } }.getOrNull()
        }
    }
    LaunchedEffect(holding.value) {
        if (holding.value) { delay(1200); onBail(cur) }
    }
    LaunchedEffect(armSheet, allArms, topUp) { SheetUp.up.value = armSheet != null || allArms || topUp }
    DisposableEffect(Unit) { RunDetailSheetDisposable() }

    val r = cur
    val entry = r.entryPrice.takeIf { it > 0 }
    val values = ArmValues(r.cheesePctEff, r.floorPctEff, r.trailKeep, r.timeStopMin)
    val levels = if (entry == null) emptyList() else listOfNotNull(
        ChartLevel("cheese", entry * (1 + r.cheesePctEff / 100.0), "CHEESE", RT.gain),
        r.floorPctEff?.let { ChartLevel("floor", entry * (1 - it / 100.0), "FLOOR", RT.blood) },
    )

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = Space.screen), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ScreenTopBar("$${r.symbol}", onBack)
            WatcherStrip(watcher, 1)
            Text(if (r.pnlPct.isNaN()) "—" else Fmt.pct(r.pnlPct),
                color = if (r.pnlPct.isNaN()) RT.ashDim else if (r.pnlPct >= 0) RT.gain else RT.blood,
                style = displayPx(34, FontWeight.Bold))
            ChartStack(bars, entry, levels, emptyList(), ohlc, { ohlc = it },
                nowLabel = Fmt.usd(r.markUsd), drop = r.trailKeep, mine = null,
                modifier = Modifier.fillMaxWidth().height(220.dp))
            for (a in Arm.entries) SummaryRow(a.label, values.of(a)?.let { "$it ${a.unit}" } ?: "OFF",
                Modifier.clickable { armSheet = a }, valueColor = a.tint)
            GhostButton("ALL ARMS") { allArms = true }
            GhostButton("TOP UP") { topUp = true }
            GhostButton("MOVE CHEESE") { onMoveCheese(r) }
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(Radius.md)
                    .background(if (holding.value) RT.blood else RT.pit2)
                    .pointerInput(Unit) { detectTapGestures(onPress = { holdToBail(holding, it) }) },
                contentAlignment = Alignment.Center,
            ) { Text("HOLD TO BAIL", color = RT.ink, style = monoPx(12, FontWeight.Bold)) }
        }
        if (armSheet != null || allArms) Box(Modifier.align(Alignment.BottomCenter)) {
            ArmsSheet(
                arm = if (allArms) null else armSheet, initial = values, entryUsd = r.costUsd,
                entry = r.entryPrice, price = r.currentPrice, peak = r.currentPrice,
                heldMinutes = r.heldSeconds / 60, tokenQty = r.tokenQty, openedAtMs = r.openedAtMs,
                tailFloor = null, saving = armsSaving, errorText = armsError,
                onSave = { v ->
                    armsSaving = true; armsError = null
                    val close: (Arm?) -> Unit = { armSheet = it; allArms = false }
                    scope.launch(Dispatchers.IO) {
                        if (LocalRuns.get(r.id) != null) saveRunArmsAndNotify(r, v, { LocalRuns.get(r.id)?.let { cur = it } }, { armsSaving = it }, { armsError = it }, close)
                        else saveRunArms(r, v, { armsSaving = it }, { armsError = it }, close)
                    }
                },
                onAllArms = { allArms = true },
                onFold = { armSheet = null; allArms = false },
                onDismiss = { armSheet = null; allArms = false },
            )
        }
        if (topUp) Box(Modifier.align(Alignment.BottomCenter)) {
            val solUsd = PitFeed.fxSol.value ?: 0.0
            TopUpSheet(
                symbol = r.symbol, stash = stash, avgPrice = r.entryPrice, solUsd = solUsd,
                qty = r.tokenQty, upPct = r.cheesePctEff, floorPct = r.floorPctEff,
                feeSol = 0.0, reserveSol = 0.0, sending = false, message = null,
                onFeedTheStash = onFeedTheStash,
                onTopUp = { topUp = false; onTopUp(r, it) },
                onDismiss = { topUp = false },
            )
        }
    }
}
