package online.galvivio.runner

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.LastTicket
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Outcome
import online.galvivio.runner.data.Rat
import online.galvivio.runner.data.RecentEntry
import online.galvivio.runner.data.RecentSearches
import online.galvivio.runner.data.Run
import online.galvivio.runner.data.RunResultIntent
import online.galvivio.runner.data.Runner
import online.galvivio.runner.data.TicketContext
import online.galvivio.runner.data.WakeIntent
import online.galvivio.runner.data.WatcherState
import online.galvivio.runner.data.WhoBuy
import online.galvivio.runner.net.ActionRuns
import online.galvivio.runner.net.BailExec
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.ButterRepo
import online.galvivio.runner.net.FillFail
import online.galvivio.runner.net.FillFailAction
import online.galvivio.runner.net.FillsFeed
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.LanviraWebAuthActivity
import online.galvivio.runner.net.MigrationsWatch
import online.galvivio.runner.net.OfferMapper
import online.galvivio.runner.net.PitFeed
import online.galvivio.runner.net.PositionsSync
import online.galvivio.runner.net.RiskArm
import online.galvivio.runner.net.RunnerSocket
import online.galvivio.runner.net.StashBridge
import online.galvivio.runner.net.StashFund
import online.galvivio.runner.net.StashGrant
import online.galvivio.runner.net.TipWatch
import online.galvivio.runner.net.WakePerms
import online.galvivio.runner.net.WatcherWatch
import online.galvivio.runner.net.WhoWatch
import online.galvivio.runner.net.WithdrawApi
import online.galvivio.runner.net.WithdrawSign
import online.galvivio.runner.nav.ComposableSingletons
import online.galvivio.runner.nav.Routes
import online.galvivio.runner.ui.peek.PeekHost
import online.galvivio.runner.ui.peek.PeekState
import online.galvivio.runner.ui.peek.StackSheet
import online.galvivio.runner.ui.peek.UndoToast
import online.galvivio.runner.ui.screens.BailedScreen
import online.galvivio.runner.ui.screens.BigRatScreen
import online.galvivio.runner.ui.screens.BootScreen
import online.galvivio.runner.ui.screens.CashedOutScreen
import online.galvivio.runner.ui.screens.ChartScreen
import online.galvivio.runner.ui.screens.CheesedScreen
import online.galvivio.runner.ui.screens.CodeScreen
import online.galvivio.runner.ui.screens.DidntFillScreen
import online.galvivio.runner.ui.screens.FillingScreen
import online.galvivio.runner.ui.screens.FormScreen
import online.galvivio.runner.ui.screens.HowItWorksScreen
import online.galvivio.runner.ui.screens.InTheTunnelScreen
import online.galvivio.runner.ui.screens.MakeYourRatScreen
import online.galvivio.runner.ui.screens.MoveCheeseScreen
import online.galvivio.runner.ui.screens.MyRatScreen
import online.galvivio.runner.ui.screens.NewRunnerScreen
import online.galvivio.runner.ui.screens.NotBuiltYet
import online.galvivio.runner.ui.screens.OffClockScreen
import online.galvivio.runner.ui.screens.PeekSheet
import online.galvivio.runner.ui.screens.PitScreen
import online.galvivio.runner.ui.screens.PushPreviewScreen
import online.galvivio.runner.ui.screens.RaceScreen
import online.galvivio.runner.ui.screens.requestPreflight
import online.galvivio.runner.ui.screens.RunDetailScreen
import online.galvivio.runner.ui.screens.SearchResultsScreen
import online.galvivio.runner.ui.screens.SearchScreen
import online.galvivio.runner.ui.screens.SettingsScreen
import online.galvivio.runner.ui.screens.SignInScreen
import online.galvivio.runner.ui.screens.SnappedScreen
import online.galvivio.runner.ui.screens.StashFundScreen
import online.galvivio.runner.ui.screens.StoryFullScreen
import online.galvivio.runner.ui.screens.TicketScreen
import online.galvivio.runner.ui.screens.TrailScreen
import online.galvivio.runner.ui.screens.TunnelScreen
import online.galvivio.runner.ui.screens.TunnelStuckScreen
import online.galvivio.runner.ui.screens.WakePermsScreen
import online.galvivio.runner.ui.screens.WhoScreen
import online.galvivio.runner.ui.screens.WithdrawScreen
import online.galvivio.runner.ui.screens.WithdrawSignScreen
import online.galvivio.runner.ui.screens.WithdrawalsScreen
import online.galvivio.runner.ui.theme.RunnerTerminalTheme
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's root: the nav graph over every route in [Routes], the shared socket and the
 * watchers, and the wake / run-result pushes MainActivity hands over.
 */
@Composable
fun Root(route: String?, dozeState: WatcherState) {
    RunnerTerminalTheme {
        val nav = rememberNavController()
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Runners seen this session by id (pit, off clock, search, wake), so id routes resolve.
        val known = remember { mutableStateMapOf<String, Runner>() }
        var pit by remember { mutableStateOf<List<Runner>>(emptyList()) }
        var runs by remember { mutableStateOf(LocalRuns.snapshot()) }
        var watcher by remember { mutableStateOf(dozeState) }
        var ticket by remember { mutableStateOf<TicketContext?>(null) }
        var didnt by remember { mutableStateOf<FillFail?>(null) }
        var handle by remember { mutableStateOf("") }
        var selling by remember { mutableStateOf(false) }
        var banner by remember { mutableStateOf<String?>(null) }
        val money = remember { MoneyState() }

        fun go(r: String) = nav.navigate(r)
        fun goRunner(template: String, r: Runner) { known[r.id] = r; go(Routes.of(template, r.id)) }
        // The pit alone on the stack.
        fun home() = nav.navigate(Routes.PIT) { popUpTo(nav.graph.id) { inclusive = true } }
        fun bail(run: Run) {
            selling = true
            scope.launch {
                val r = withContext(Dispatchers.IO) { BailExec.closeAfterSell(run, Outcome.BAILED) }
                selling = false
                banner = if (r.ok) null else r.why
                if (r.ok) { PositionsSync.noteSellLanded(run.mint); go(Routes.of(Routes.BAILED, run.id)) }
            }
        }

        // One process-wide socket; PitFeed registers itself, FillsFeed is added here.
        DisposableEffect(Unit) {
            PitFeed.fxSol
            RunnerSocket.addListener(FillsFeed)
            RunnerSocket.start()
            onDispose { RunnerSocket.removeListener(FillsFeed); RunnerSocket.stop() }
        }
        // Live prices once a second (LocalRuns counts held time per call).
        LaunchedEffect(Unit) {
            while (true) {
                withContext(Dispatchers.IO) {
                    val marks = TipWatch.closes(LocalRuns.openMints())
                    LocalRuns.applyLivePrices((marks as? TipWatch.Marks.Ok)?.nativePerToken ?: emptyMap())
                }
                runs = LocalRuns.snapshot()
                delay(1_000)
            }
        }
        // Server reconcile every 10 s, or at once when a landed sell nudges it; a run the server
        // closed opens its outcome screen.
        LaunchedEffect(Unit) {
            var last = 0L
            while (true) {
                if (FillsFeed.consumeNudge() || System.currentTimeMillis() - last >= 10_000) {
                    last = System.currentTimeMillis()
                    val closed = withContext(Dispatchers.IO) { runCatching { PositionsSync.reconcile() }.getOrDefault(emptyList()) }
                    closed.firstOrNull()?.let { (run, outcome) ->
                        go(Routes.of(when (outcome) { Outcome.CHEESED -> Routes.CHEESED; Outcome.SNAPPED -> Routes.SNAPPED; Outcome.BAILED -> Routes.BAILED }, run.id))
                    }
                }
                delay(1_000)
            }
        }
        // The watcher and graduations every 15 s. A dozing demo_watcher keeps the watcher dozing.
        LaunchedEffect(Unit) {
            while (true) {
                val w = withContext(Dispatchers.IO) { WatcherWatch.poll() }
                watcher = if (dozeState == WatcherState.DOZING) WatcherState.DOZING else w
                withContext(Dispatchers.IO) { runCatching { MigrationsWatch.poll() }.getOrNull() }
                    ?.let { go(Routes.of(Routes.GRADUATED, it.symbol)) }
                delay(15_000)
            }
        }
        // A wake push opens the new-runner takeover for its offer.
        val wake by WakeIntent.target.collectAsState()
        LaunchedEffect(wake) {
            val t = (if (wake != null) WakeIntent.consume() else null) ?: return@LaunchedEffect
            known[t.offerId] = known[t.offerId] ?: runnerOf(JSONObject()
                .put("id", t.offerId).put("mint", t.mint).put("symbol", t.symbol).put("sniff", t.sniff)
                .put("seconds_left", t.secondsLeft).put("chain", t.chain)
                .put("fired_at", t.firedAt ?: "").put("breach_at", t.breachAt ?: ""))
            go(Routes.of(Routes.NEW_RUNNER, t.offerId))
        }
        // A run-result push opens that run's receipt.
        val result by RunResultIntent.target.collectAsState()
        LaunchedEffect(result) {
            val pid = (if (result != null) RunResultIntent.consume() else null) ?: return@LaunchedEffect
            go(Routes.of(Routes.RUN_DETAIL, pid.toString()))
        }

        fun runner(back: NavBackStackEntry): Runner? = Routes.arg(back, "id")?.let { id ->
            known[id] ?: pit.firstOrNull { it.id == id || it.mint == id }
        }

        // A filled demo_route (with a path arg) is opened over the pit.
        val start = route?.takeIf { '/' !in it } ?: if (route != null) Routes.PIT else Routes.BOOT
        LaunchedEffect(Unit) { if (route != null && '/' in route) go(route) }

        NavHost(nav, startDestination = start) {
            composable(Routes.BOOT) {
                BootScreen { inviteOk ->
                    // A wake or run-result push may already have opened its screen over boot.
                    if (nav.currentDestination?.route == Routes.BOOT)
                        nav.navigate(if (inviteOk) Routes.PIT else Routes.CODE) { popUpTo(Routes.BOOT) { inclusive = true } }
                }
            }
            composable(Routes.CODE) { CodeScreen { go(Routes.HOW) } }
            composable(Routes.HOW) { HowItWorksScreen({ go(Routes.SIGN_IN) }, OfferMapper.lastActivePairs) }
            composable(Routes.SIGN_IN) { SignInScreen { go(Routes.MAKE_RAT) } }
            composable(Routes.MAKE_RAT) { MakeYourRatScreen { handle = it; go(Routes.FEED_STASH) } }
            composable(Routes.FEED_STASH) { StashRoute(ctx, money, twoStep = true, onTunnel = { go(Routes.TUNNEL) }, onSkip = { home() }) }
            composable(Routes.DEPOSIT) { StashRoute(ctx, money, twoStep = false, onTunnel = { go(Routes.TUNNEL) }, onSkip = { nav.popBackStack() }) }
            composable(Routes.WAKE) {
                var st by remember { mutableStateOf(WakePerms.detect(ctx)) }
                // Re-read each second, so a setting switched on elsewhere ticks off here.
                LaunchedEffect(Unit) { while (true) { delay(1_000); st = WakePerms.detect(ctx) } }
                WakePermsScreen(
                    st, st.steps.firstOrNull { !st.isDone(it) } ?: st.steps.lastOrNull() ?: WakePerms.Step.NOTIFS,
                    onOpen = { WakePerms.open(ctx, it) },
                    onSelfConfirm = { WakePerms.selfConfirmMiui(ctx); st = WakePerms.detect(ctx) },
                    onNotNow = { WakePerms.dismissed(ctx, st); nav.popBackStack() },
                    onDone = { nav.popBackStack() },
                )
            }
            composable(Routes.PIT) {
                var queue by remember { mutableStateOf<List<Runner>>(emptyList()) }
                var peek by remember { mutableStateOf(PeekState.HIDDEN) }
                var stackOpen by remember { mutableStateOf(false) }
                var cleared by remember { mutableStateOf<List<Runner>>(emptyList()) }
                var dismissed by remember { mutableStateOf(setOf<String>()) }
                var wakeLeft by remember { mutableStateOf(0) }
                var refresh by remember { mutableStateOf(0) }
                var stash by remember { mutableStateOf(LocalRuns.localRat(handle)) }
                LaunchedEffect(refresh) {
                    while (true) {
                        withContext(Dispatchers.IO) { runCatching { OfferMapper.fetchOffers() }.getOrNull() }?.let { list ->
                            pit = list; list.forEach { known[it.id] = it }
                            RunnerSocket.setView(list.map { it.mint })
                        }
                        stash = withContext(Dispatchers.IO) { withStash(LocalRuns.localRat(handle)) }
                        delay(5_000)
                    }
                }
                // The wake strip asks from the pit while steps are missing and not dismissed.
                LaunchedEffect(Unit) {
                    val st = WakePerms.detect(ctx)
                    wakeLeft = if (WakePerms.shouldPresent(ctx, st)) st.left else 0
                }
                Box(Modifier.fillMaxSize()) {
                    PitScreen(
                        pit.filter { it.id !in dismissed },
                        onSend = { goRunner(Routes.TICKET, it) },
                        onOpenForm = { goRunner(Routes.FORM, it) },
                        onRunnerTap = { goRunner(Routes.PEEK, it) },
                        onRunnerHold = { r -> queue = listOf(r) + queue.filter { it.id != r.id }; peek = PeekState.PEEK },
                        onRunnerDismiss = { dismissed = dismissed + it.id },
                        live = RunnerSocket.isConnected,
                        onWhoIsBuying = { go(Routes.WHO) },
                        onClockDead = { go(Routes.OFF_CLOCK) },
                        pairs = OfferMapper.lastActivePairs,
                        rats = OfferMapper.lastRatsRacing,
                        sol = stash.stashSol, eth = stash.stashEth, usd = stash.stashUsd, streak = stash.streak,
                        onHeaderClick = { go(Routes.ME) },
                        onHeaderLongClick = { stackOpen = true },
                        onRefresh = { refresh++ },
                        wakeStepsLeft = wakeLeft,
                        onWakeOpen = { go(Routes.WAKE) },
                        onSearchOpen = { go(Routes.SEARCH) },
                    )
                    PeekHost(
                        queue, peek, { peek = it },
                        onDismiss = { queue = queue.drop(1); if (queue.isEmpty()) peek = PeekState.HIDDEN },
                        onSend = { goRunner(Routes.TICKET, it) },
                        onOpenTrail = { goRunner(Routes.TRAIL, it) },
                        onOpenChart = { goRunner(Routes.CHART, it) },
                        onOpenStack = { stackOpen = true },
                    )
                    if (stackOpen) StackSheet(
                        queue,
                        onPick = { r -> queue = listOf(r) + queue.filter { it.id != r.id }; peek = PeekState.PEEK; stackOpen = false },
                        onClearAll = { cleared = queue; queue = emptyList(); peek = PeekState.HIDDEN; stackOpen = false },
                        onDismiss = { stackOpen = false },
                    )
                    if (cleared.isNotEmpty()) {
                        UndoToast(cleared.size) { queue = cleared; cleared = emptyList(); peek = PeekState.PARKED }
                        LaunchedEffect(cleared) { delay(4_000); cleared = emptyList() }
                    }
                }
            }
            composable(Routes.OFF_CLOCK) {
                OffClockScreen(
                    onSend = { goRunner(Routes.TICKET, it) }, onOpenChart = { goRunner(Routes.CHART, it) },
                    onOpenPeek = { goRunner(Routes.PEEK, it) }, onOpenTrail = { goRunner(Routes.TRAIL, it) },
                    onOpenForm = { goRunner(Routes.FORM, it) }, onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.NEW_RUNNER) { back ->
                WithRunner(runner(back), { pit = it; it.forEach { r -> known[r.id] = r } }) { r ->
                    NewRunnerScreen(r, onSend = { goRunner(Routes.TICKET, r) }, onLetItGo = { home() }, onTap = { goRunner(Routes.PEEK, r) })
                }
            }
            composable(Routes.PEEK) { back ->
                WithRunner(runner(back), { pit = it }) { r ->
                    PeekSheet(r, onSend = { goRunner(Routes.TICKET, r) }, onOpenForm = { goRunner(Routes.FORM, r) },
                        onOpenTrail = { goRunner(Routes.TRAIL, r) }, onBack = { nav.popBackStack() })
                }
            }
            composable(Routes.FORM) { back ->
                WithRunner(runner(back), { pit = it }) { r ->
                    FormScreen(r, onTakeTicket = { c ->
                            // The ticket opens on the picked cheese: it reads the last ticket's.
                            val s = LastTicket.load()
                            LastTicket.save((if (r.isRh) s?.stackUsd else s?.stackSol) ?: 0.0, c, s?.floor ?: Floor.STEADY, r.isRh)
                            goRunner(Routes.TICKET, r)
                        },
                        onBack = { nav.popBackStack() })
                }
            }
            composable(Routes.TRAIL) { back ->
                WithRunner(runner(back), { pit = it }) { r -> TrailScreen(r, onSend = { goRunner(Routes.TICKET, r) }, onBack = { nav.popBackStack() }) }
            }
            composable(Routes.CHART) { back ->
                WithRunner(runner(back), { pit = it }) { r -> ChartScreen(r, onSend = { goRunner(Routes.TICKET, r) }, onClose = { nav.popBackStack() }) }
            }
            composable(Routes.STORY) { back ->
                WithRunner(runner(back), { pit = it }) { r ->
                    StoryFullScreen(r.mint, r.symbol, r.name, r.chain, fireId = 0L, onRow = {}, onClose = { nav.popBackStack() })
                }
            }
            composable(Routes.PUSH) {
                WithRunner(pit.firstOrNull(), { pit = it }) { r ->
                    PushPreviewScreen(r, onOpenRunner = { goRunner(Routes.PEEK, r) }, onDismiss = { nav.popBackStack() })
                }
            }
            composable(Routes.SEARCH) {
                var recents by remember { mutableStateOf(RecentSearches.load(ctx)) }
                fun open(e: RecentEntry) {
                    recents = RecentSearches.push(ctx, e)
                    goRunner(Routes.CHART, runnerOf(JSONObject().put("id", e.mint).put("mint", e.mint)
                        .put("chain", e.chain).put("symbol", e.symbol).put("name", e.name)))
                }
                SearchScreen(
                    held = runs, recents = recents, onBack = { nav.popBackStack() },
                    onOpenAddress = { open(RecentEntry(it, if (it.startsWith("0x")) "robinhood" else "solana", "", "")) },
                    onSearch = { q, chain -> go(Routes.ofSearch(q, chain)) },
                    onOpenHeld = { go(Routes.of(Routes.RUN_DETAIL, it.id)) },
                    onOpenRecent = { open(it) },
                )
            }
            composable(Routes.SEARCH_RESULTS) { back ->
                fun open(mint: String, chain: String, symbol: String, name: String) {
                    RecentSearches.push(ctx, RecentEntry(mint, chain, symbol, name))
                    goRunner(Routes.CHART, runnerOf(JSONObject().put("id", mint).put("mint", mint)
                        .put("chain", chain).put("symbol", symbol).put("name", name)))
                }
                SearchResultsScreen(
                    initialQ = Routes.arg(back, "q").orEmpty(),
                    initialChain = Routes.arg(back, "chain").orEmpty().let { if (it == "all") "" else it },
                    onClear = { nav.popBackStack() },
                    onOpen = { open(it.mint, it.chain, it.symbol, it.name) },
                    onOpenAddress = { open(it, if (it.startsWith("0x")) "robinhood" else "solana", "", "") },
                )
            }
            composable(Routes.TICKET) { back ->
                var cashUsd by remember { mutableStateOf(0.0) }
                WithRunner(runner(back), { pit = it }) { r ->
                    LaunchedEffect(r.id) {
                        cashUsd = withContext(Dispatchers.IO) {
                            runCatching { (if (r.isRh) BailExec.robinhoodAddress() else BailExec.solanaAddress())?.let { ButterRepo.balanceUsd(it, r.chain) } }.getOrNull()
                        } ?: 0.0
                    }
                    TicketScreen(
                        r, cashUsd,
                        onSend = { stack, cheese, floor, cheesePct, floorPct ->
                            LastTicket.save(stack, cheese, floor, r.isRh)
                            ticket = TicketContext(r, stack, cheese, floor, chosen = true,
                                cheesePctOverride = cheesePct, floorPctOverride = floorPct)
                            goRunner(Routes.FILLING, r)
                        },
                        onBack = { nav.popBackStack() },
                        onLoadMore = { go(Routes.DEPOSIT) },
                    )
                }
            }
            composable(Routes.FILLING) {
                ticket?.let { t ->
                    FillingScreen(
                        t,
                        onFilled = { id -> nav.navigate(Routes.of(Routes.RUN_DETAIL, id)) { popUpTo(Routes.PIT) } },
                        onDidntFill = { didnt = it; nav.navigate(Routes.of(Routes.DIDNT_FILL, t.runner.symbol)) { popUpTo(Routes.PIT) } },
                    )
                }
            }
            composable(Routes.DIDNT_FILL) { back ->
                val f = didnt
                DidntFillScreen(
                    Routes.arg(back, "sym").orEmpty(), f?.reason.orEmpty(), f?.primaryLabel ?: "BACK TO THE PIT",
                    onPrimary = {
                        when (f?.action) {
                            FillFailAction.RETRY -> go(Routes.of(Routes.TICKET, f.runnerId))
                            FillFailAction.ARM -> go(Routes.FEED_STASH)
                            else -> home()
                        }
                    },
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.RACE) {
                RaceScreen(
                    runs, watcher, selling, banner,
                    onOpenRun = { go(Routes.of(Routes.RUN_DETAIL, it.id)) },
                    onBail = { bail(it) },
                    onBailEverything = { runs.forEach { bail(it) } },
                    onOpenPin = { p ->
                        goRunner(Routes.CHART, runnerOf(JSONObject().put("id", p.mint).put("mint", p.mint)
                            .put("chain", p.chain).put("symbol", p.symbol).put("name", p.name)))
                    },
                )
            }
            composable(Routes.RUN_DETAIL) { back ->
                val id = Routes.arg(back, "id").orEmpty()
                var run by remember(id) { mutableStateOf(findRun(id)) }
                // A pid with no local row (a run-result push) reads its settled row.
                LaunchedEffect(id) {
                    if (run == null) id.toLongOrNull()?.let { pid ->
                        run = withContext(Dispatchers.IO) { runCatching { ActionRuns.get(pid) }.getOrNull() }?.let { s ->
                            Run(pid.toString(), s.mint.take(6), "", s.costSol ?: 0.0, 0.0, 0.0, Cheese.WEDGE, Floor.STEADY,
                                s.holdSec ?: 0, emptyList(), mint = s.mint, positionId = pid)
                        }
                    }
                }
                run?.let { r ->
                    RunDetailScreen(
                        r, watcher,
                        onBail = { bail(it) },
                        onTopUp = { run0, sol ->
                            val rn = pit.firstOrNull { it.mint == run0.mint } ?: runnerOf(JSONObject().put("id", run0.mint)
                                .put("mint", run0.mint).put("chain", run0.chain).put("symbol", run0.symbol).put("name", run0.name))
                            ticket = TicketContext(rn, sol, run0.cheese, run0.floor, chosen = true, topUpOf = run0.positionId)
                            goRunner(Routes.FILLING, rn)
                        },
                        onMoveCheese = { go(Routes.of(Routes.MOVE_CHEESE, it.id)) },
                        onFeedTheStash = { go(Routes.DEPOSIT) },
                        onSeeTheHaul = { go(Routes.HAUL) },
                        onRunItAgain = { r.mint.takeIf { it.isNotBlank() }?.let { m -> pit.firstOrNull { it.mint == m } }?.let { goRunner(Routes.TICKET, it) } ?: home() },
                        onBack = { nav.popBackStack() },
                    )
                }
            }
            composable(Routes.MOVE_CHEESE) { back ->
                val run = findRun(Routes.arg(back, "id").orEmpty())
                run?.let { r ->
                    MoveCheeseScreen(
                        r, pit.firstOrNull { it.mint == r.mint }?.form ?: OfferMapper.thinForm(),
                        onConfirm = { c ->
                            scope.launch(Dispatchers.IO) {
                                r.positionId?.let { RiskArm.raiseCheese(it, r.mint, c, r.floor) }
                                LocalRuns.updateCheese(r.id, c)
                            }
                            nav.popBackStack()
                        },
                        onBack = { nav.popBackStack() },
                    )
                }
            }
            composable(Routes.CHEESED) { back ->
                findRun(Routes.arg(back, "id").orEmpty())?.let { r ->
                    CheesedScreen(r, LocalRuns.localRat(handle).streak, onNext = { home() }, onShare = { go(Routes.of(Routes.SHARE, r.id)) })
                }
            }
            composable(Routes.SNAPPED) { back ->
                findRun(Routes.arg(back, "id").orEmpty())?.let { r -> SnappedScreen(r, null, onBack = { home() }) }
            }
            composable(Routes.BAILED) { back ->
                findRun(Routes.arg(back, "id").orEmpty())?.let { r -> BailedScreen(r, onNext = { home() }) }
            }
            composable(Routes.WHO) { WhoScreen(onOpenRat = { go(Routes.of(Routes.BIG_RAT, it.handle)) }) }
            composable(Routes.BIG_RAT) { back ->
                val h = Routes.arg(back, "handle")
                var rat by remember(h) { mutableStateOf<WhoBuy?>(null) }
                LaunchedEffect(h) { rat = withContext(Dispatchers.IO) { runCatching { WhoWatch.find(h) }.getOrNull() } }
                rat?.let { BigRatScreen(it, onBack = { nav.popBackStack() }) }
            }
            composable(Routes.HAUL, content = ComposableSingletons.lambda_2)
            composable(Routes.ME) {
                var rat by remember { mutableStateOf(LocalRuns.localRat(handle)) }
                LaunchedEffect(Unit) { rat = withContext(Dispatchers.IO) { withStash(rat) } }
                MyRatScreen(rat, isLinked = ButterApi.hasLanviraToken(), onSettingsClick = { go(Routes.SETTINGS) })
            }
            composable(Routes.SETTINGS) {
                SettingsScreen(
                    handle,
                    onSoundAndHaptics = {}, onFeedTheStash = { go(Routes.DEPOSIT) }, onTunnel = { go(Routes.TUNNEL) },
                    onCashOut = { go(Routes.WITHDRAW) }, onHowSigningWorks = { go(Routes.HOW) },
                    onExportKey = { ctx.startActivity(LanviraWebAuthActivity.intent(ctx, export = true)) },
                    onHowWeMakeMoney = {}, onTerms = {}, onDeleteMyRat = {},
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.TUNNEL) { TunnelRoute(money, onReview = { go(Routes.IN_TUNNEL) }) }
            composable(Routes.IN_TUNNEL) {
                var elapsed by remember { mutableStateOf(0) }
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(1_000); elapsed = ((System.currentTimeMillis() - money.tunnelAt) / 1000).toInt()
                        val id = money.tunnelOrder ?: continue
                        val st = withContext(Dispatchers.IO) { runCatching { StashBridge.orderStatus(id) }.getOrNull() }
                        if (StashBridge.statusLooksFilled(st)) { home(); break }
                        if (elapsed > 600) { nav.navigate(Routes.TUNNEL_STUCK) { popUpTo(Routes.IN_TUNNEL) { inclusive = true } }; break }
                    }
                }
                InTheTunnelScreen(money.tunnelAmount, "${elapsed / 60}:%02d".format(elapsed % 60), money.tunnelSig, onBackToPit = { home() })
            }
            composable(Routes.TUNNEL_STUCK) {
                val elapsed = ((System.currentTimeMillis() - money.tunnelAt) / 60_000).toInt()
                TunnelStuckScreen("$elapsed MIN", money.tunnelSig,
                    onProof = { money.tunnelSig?.let { StashFund.copyAddress(ctx, it) } },
                    onBridgeStatus = { go(Routes.IN_TUNNEL) }, onBackToPit = { home() })
            }
            composable(Routes.WITHDRAW) { WithdrawRoute(money, onHistory = { go(Routes.WITHDRAWALS) }, onTunnel = { go(Routes.TUNNEL) },
                onReviewed = { go(Routes.WITHDRAW_SIGN) }, onBack = { nav.popBackStack() }) }
            composable(Routes.WITHDRAW_SIGN) {
                val w = money.withdraw
                var signing by remember { mutableStateOf(false) }
                var error by remember { mutableStateOf<String?>(null) }
                if (w != null) WithdrawSignScreen(
                    w.chain, w.destination, sol(w.lamports),
                    w.preflight?.networkFeeLamports?.let { sol(it) } ?: "—",
                    sol(w.preflight?.theyReceiveLamports(w.lamports) ?: w.lamports),
                    w.source, signing, error,
                    onSign = {
                        signing = true; error = null
                        scope.launch {
                            val o = WithdrawSign.run(w.source.orEmpty(), w.destination, w.lamports)
                            signing = false
                            if (o.ok) { money.withdrawSig = o.signature; nav.navigate(Routes.CASHED_OUT) { popUpTo(Routes.WITHDRAW) { inclusive = true } } }
                            else error = o.why
                        }
                    },
                    onCancel = { nav.popBackStack() },
                )
            }
            composable(Routes.CASHED_OUT) {
                val w = money.withdraw
                CashedOutScreen(w?.let { sol(it.lamports) }.orEmpty(), w?.chain ?: "solana", w?.destination.orEmpty(), money.withdrawSig, onBackToPit = { home() })
            }
            composable(Routes.WITHDRAWALS) { WithdrawalsScreen(onBack = { nav.popBackStack() }) }
            composable(Routes.SHARE) { NotBuiltYet("SHARE", Routes.arg(it, "id").orEmpty()) }
            composable(Routes.TIER_UP) { NotBuiltYet("TIER UP", "—") }
            composable(Routes.GRADUATED) { NotBuiltYet("GRADUATED", Routes.arg(it, "sym").orEmpty()) }
        }
    }
}

/** A runner from a bare offer-shaped object, through the pit's own mapper. */
private fun runnerOf(o: JSONObject): Runner = OfferMapper.parseArray(JSONArray().put(o)).first()

/** An open or closed local run by run id, or by position id. */
private fun findRun(id: String): Run? =
    LocalRuns.get(id)
        ?: LocalRuns.snapshot().firstOrNull { it.positionId?.toString() == id }
        ?: LocalRuns.closedLog().firstOrNull { it.run.positionId?.toString() == id }?.run

/** [rat] with the stash its wallets hold now: SOL with its USD, and ETH on Robinhood. */
private fun withStash(rat: Rat): Rat {
    val sol = BailExec.solanaAddress()?.let { a -> runCatching { ButterRepo.walletBalance(a, "solana") }.getOrNull() }
    val eth = BailExec.robinhoodAddress()?.let { a -> runCatching { ButterRepo.ethBalance(a) }.getOrNull() }
    return rat.copy(stashSol = sol?.native ?: 0.0, stashEth = eth ?: 0.0, stashUsd = sol?.usd)
}

private fun sol(lamports: Long): String = "%.4f SOL".format(lamports.toDouble() / WithdrawApi.LAMPORTS_PER_SOL)

/** Shows [content] for [r]; a missing runner refetches the pit once and waits for it. */
@Composable
private fun WithRunner(r: Runner?, onPit: (List<Runner>) -> Unit, content: @Composable (Runner) -> Unit) {
    if (r != null) content(r) else LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { OfferMapper.fetchOffers() }.getOrNull() }?.let(onPit)
    }
}

/** Money flow values carried between the stash, tunnel and withdraw screens. */
private class MoneyState {
    class Withdraw(val chain: String, val destination: String, val lamports: Long, val source: String?, val preflight: WithdrawApi.Preflight?)
    var tunnelAmount by mutableStateOf("")
    var tunnelSig by mutableStateOf<String?>(null)
    var tunnelOrder by mutableStateOf<String?>(null)
    var tunnelAt by mutableStateOf(0L)
    var withdraw by mutableStateOf<Withdraw?>(null)
    var withdrawSig by mutableStateOf<String?>(null)
}

@Composable
private fun StashRoute(ctx: Context, money: MoneyState, twoStep: Boolean, onTunnel: () -> Unit, onSkip: () -> Unit) {
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf<String?>(null) }
    var balance by remember { mutableStateOf<Double?>(null) }
    // The balance first read here; what arrives on top of it has landed.
    var opening by remember { mutableStateOf<Double?>(null) }
    var price by remember { mutableStateOf<Double?>(null) }
    var granted by remember { mutableStateOf(false) }
    var granting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf<String?>(null) }
    var refresh by remember { mutableStateOf(0) }
    LaunchedEffect(refresh) {
        withContext(Dispatchers.IO) {
            address = runCatching { BailExec.solanaAddress() }.getOrNull()
            balance = address?.let { a -> runCatching { ButterRepo.walletBalance(a, "solana").native }.getOrNull() }
            if (opening == null) opening = balance
            price = runCatching { ButterRepo.solUsd() }.getOrNull()
            granted = runCatching { LanviraSession.isArmed("solana") }.getOrDefault(false)
        }
    }
    StashFundScreen(
        twoStep = twoStep, savedAddress = address, walletAddress = address, balanceSol = balance, solPrice = price,
        showGrant = granted, tunnelOpen = money.tunnelOrder != null,
        landedAmount = balance?.let { b -> opening?.let { b - it } }?.takeIf { it > 0 }, slot = null, sentSignature = null,
        grantActive = granting, errorMessage = error, workingMessage = working,
        onRefresh = { refresh++ },
        onSend = { amt -> working = StashFund.loadAmount(ctx, address.orEmpty(), amt).note },
        onShare = { StashFund.copyAddress(ctx, it) },
        onTunnel = onTunnel,
        onGrant = {
            working = "GRANTING…"; error = null; granting = true
            scope.launch {
                val o = StashGrant.run(LanviraSession.isConfigured) {}
                granted = o.armed; working = o.note; error = o.error; granting = false
            }
        },
        onSkip = onSkip,
    )
}

@Composable
private fun TunnelRoute(money: MoneyState, onReview: () -> Unit) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    // reverse: ETH on Robinhood back to SOL.
    var reverse by remember { mutableStateOf(false) }
    var quote by remember { mutableStateOf<StashBridge.Quote?>(null) }
    var quoting by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    var balance by remember { mutableStateOf(0.0) }
    var rhBal by remember { mutableStateOf(0.0) }
    var price by remember { mutableStateOf<Double?>(null) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            balance = runCatching { BailExec.solanaAddress()?.let { ButterRepo.walletBalance(it, "solana").native } }.getOrNull() ?: 0.0
            rhBal = runCatching { BailExec.robinhoodAddress()?.let { ButterRepo.ethBalance(it) } }.getOrNull() ?: 0.0
            price = runCatching { ButterRepo.solUsd() }.getOrNull()
        }
    }
    LaunchedEffect(amount, reverse) {
        if (amount.isBlank()) { quote = null; return@LaunchedEffect }
        delay(400); quoting = true
        quote = withContext(Dispatchers.IO) { runCatching { if (reverse) StashBridge.quoteReverse(amount) else StashBridge.quote(amount) }.getOrNull() }
        quoting = false; note = quote?.note
    }
    val (from, to) = if (reverse) "robinhood" to "solana" else "solana" to "robinhood"
    val (fromBal, toBal) = if (reverse) rhBal to balance else balance to rhBal
    TunnelScreen(
        from, "%.4f %s".format(fromBal, if (reverse) "ETH" else "SOL"), to, "%.4f %s".format(toBal, if (reverse) "SOL" else "ETH"),
        swappable = true, balance = fromBal,
        quote = quote?.let { q ->
            listOfNotNull(q.srcSol?.let { "you_send" to it }, q.theirFeeSol?.let { "their_fee" to it }, q.dstEth?.let { "you_receive" to it }).toMap()
        },
        quoting = quoting, note = note, amount = amount, onAmount = { amount = it }, priceUsd = price,
        onSwap = { reverse = !reverse; amount = "" },
        onReview = {
            scope.launch {
                val m = withContext(Dispatchers.IO) { runCatching { if (reverse) StashBridge.executeReverse(amount) else StashBridge.execute(amount) }.getOrNull() }
                if (m?.ok == true) {
                    money.tunnelAmount = "$amount ${if (reverse) "ETH" else "SOL"}"; money.tunnelSig = m.sig; money.tunnelOrder = m.orderId
                    money.tunnelAt = System.currentTimeMillis(); onReview()
                } else note = m?.err ?: "TUNNEL FAILED"
            }
        },
    )
}

@Composable
private fun WithdrawRoute(money: MoneyState, onHistory: () -> Unit, onTunnel: () -> Unit, onReviewed: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var solAddr by remember { mutableStateOf<String?>(null) }
    var rhAddr by remember { mutableStateOf<String?>(null) }
    var solBal by remember { mutableStateOf(0.0) }
    var rhBal by remember { mutableStateOf(0.0) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            solAddr = runCatching { BailExec.solanaAddress() }.getOrNull()
            rhAddr = runCatching { BailExec.robinhoodAddress() }.getOrNull()
            solBal = solAddr?.let { runCatching { ButterRepo.walletBalance(it, "solana").native }.getOrNull() } ?: 0.0
            rhBal = rhAddr?.let { runCatching { ButterRepo.ethBalance(it) }.getOrNull() } ?: 0.0
        }
    }
    WithdrawScreen(
        solBal, rhBal, solAddr, rhAddr, onHistory, onTunnel,
        onReview = { chain, dest, lamports ->
            val src = if (chain == "solana") solAddr else rhAddr
            scope.launch {
                val pf = withContext(Dispatchers.IO) {
                    requestPreflight(src.orEmpty(), mutableStateOf(dest), mutableStateOf(lamports), mutableStateOf(chain)).getOrNull()
                }
                money.withdraw = MoneyState.Withdraw(chain, dest, lamports, src, pf)
                onReviewed()
            }
        },
        onBack = onBack,
    )
}
