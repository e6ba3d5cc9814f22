// Stand-in for the app's own server, for runs and tests on this machine; not the real service.
// REST under /api/v1/ and the websocket /api/v1/ws/runner, on 127.0.0.1, answered from the state
// held in Market and Ledger. POST /stub/price {mint, price} (or setPrice) moves a price; "SOL" and
// "ETH" move the native prices. POST /stub/deposit {address, chain, amount} sends native coin to an address from
// outside, as a wallet app would.
package stubs.appserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class AppServer(data: JSONObject = defaultData(), private val signIn: String? = null) {
    companion object {
        const val GATE_COOKIE = "runner_gate"
        fun defaultData(): JSONObject =
            JSONObject(AppServer::class.java.getResourceAsStream("/tokens.json")!!.bufferedReader().readText())
    }

    private val lock = Any()
    private val startMs = System.currentTimeMillis()
    val market = Market(data, startMs)
    val ledger = Ledger(data, market)
    private var server: EmbeddedServer<*, *>? = null
    private var ticker: ScheduledExecutorService? = null
    private val conns = CopyOnWriteArrayList<Conn>()

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    class Req(
        val method: String,
        val path: String,
        val q: Map<String, String>,
        val body: JSONObject,
        val bearer: String?,
        val gate: String?,
        val client: String,
    )

    class Res(val body: JSONObject, val code: Int = 200, val cookie: String? = null)

    private class Route(val method: String, val pattern: List<String>, val handle: (Req, Map<String, String>) -> Res)

    private val routes = ArrayList<Route>()

    private fun on(method: String, pattern: String, handle: (Req, Map<String, String>) -> Res) {
        routes.add(Route(method, pattern.trim('/').split('/'), handle))
    }

    private fun now() = System.currentTimeMillis()

    private fun Req.account(): Account =
        ledger.account(bearer) ?: throw HttpError(401, "unauthorized", "sign in first: no Bearer token")

    private fun signInGet(path: String, bearer: String?): JSONObject? {
        val c = URL("$signIn/api/v1/$path").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $bearer")
        return if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()) else null
    }

    private fun embedded(bearer: String?): List<JSONObject> {
        val linked = signInGet("users/me", bearer)?.getJSONObject("user")?.getJSONArray("linked_accounts") ?: return emptyList()
        return (0 until linked.length()).map { linked.getJSONObject(it) }
            .filter { it.optString("connector_type") == "embedded" }.sortedBy { it.optInt("wallet_index") }
    }

    /** Given the sign-in stand-in's origin, the account's wallets are the user's first embedded ones there. */
    private fun embeddedWallets(a: Account, bearer: String?) {
        if (signIn == null) return
        val embedded = embedded(bearer)
        embedded.firstOrNull { it.optString("chain_type") == "solana" }?.let { a.solAddress = it.getString("address") }
        embedded.firstOrNull { it.optString("chain_type") == "ethereum" }?.let { a.rhAddress = it.getString("address") }
    }

    private fun Req.int(k: String, d: Int) = q[k]?.toIntOrNull() ?: d

    private fun Req.chain(d: String = "solana") = q["chain"]?.ifBlank { null }?.let { if (it == "rh") "robinhood" else it } ?: d

    private fun token(mint: String): Token =
        market.token(mint) ?: throw HttpError(404, "unknown_mint", "unknown mint $mint")

    private fun ok(o: JSONObject) = Res(o)

    private fun offersBody(cards: List<Token>, now: Long): JSONObject {
        val arr = JSONArray()
        for (t in cards) {
            val (sent, racing, rats) = ledger.mintStats(t)
            arr.put(market.offer(t, now, sent, racing, rats))
        }
        val length = 7 * 86_400_000L
        return JSONObject().put("ok", true).put("cards", arr)
            .put("worker", JSONObject().put("active_pairs", market.tokens.size))
            .put("season", JSONObject().put("id", "S1").put("label", "SEASON 1")
                .put("seconds_remaining", (now / length * length + length - now) / 1000))
            .put("rats_racing_now", ledger.racingNow())
    }

    init {
        // gate
        on("GET", "gate/scarcity") { _, _ -> ok(ledger.scarcity()) }
        on("POST", "gate/redeem") { r, _ ->
            val pass = ledger.redeem(r.body.optString("code"), r.client, now())
            Res(ledger.scarcity().put("ok", true), cookie = "$GATE_COOKIE=$pass; Path=/; Max-Age=31536000; HttpOnly")
        }
        on("GET", "gate/status") { r, _ -> ok(JSONObject().put("ok", ledger.gateOk(r.gate))) }

        // research
        on("GET", "research/status") { _, _ -> ok(market.status(now())) }
        on("GET", "research/sol_price") { _, _ -> ok(JSONObject().put("ok", true).put("usd", market.solUsd)) }
        on("GET", "research/native_price") { r, _ ->
            val c = r.chain()
            ok(JSONObject().put("ok", true).put("chain", c).put("symbol", market.nativeSymbol(c)).put("usd", market.nativeUsd(c)))
        }
        on("GET", "research/ohlcv/{mint}") { r, p ->
            val tf = r.q["tf"] ?: "3s"
            val sec = tf.dropLast(1).toIntOrNull()?.let { n ->
                when (tf.last()) { 's' -> n; 'm' -> n * 60; 'h' -> n * 3600; else -> null }
            }?.takeIf { it > 0 } ?: throw HttpError(400, "invalid_tf", "tf must look like 3s, 1m or 1h")
            ok(JSONObject().put("ok", true).put("mint", p["mint"]).put("tf", tf)
                .put("rows", market.bars(token(p["mint"]!!), sec, r.int("limit", 120).coerceIn(1, 1000), now())))
        }
        on("GET", "research/live_tokens") { r, _ -> ok(market.liveTokens(r.int("top_n", 40), now())) }
        on("GET", "research/migrations/hotset") { r, _ -> ok(market.migrations(r.int("n", 40))) }
        on("GET", "search") { r, _ ->
            ok(market.search(r.q["q"] ?: "", r.chain("all"), r.int("limit", 25).coerceIn(1, 100)))
        }
        on("GET", "signals/{mint}") { r, p ->
            val n = now()
            val list = market.signals(token(p["mint"]!!), n - r.int("hours", 24) * 3600_000L, n)
            ok(JSONObject().put("ok", true).put("signals", JSONArray(list.reversed().take(r.int("limit", 50)))))
        }

        // runner feed
        on("GET", "runner/offers") { _, _ -> val n = now(); ok(offersBody(market.live(n), n)) }
        on("GET", "runner/offclock") { r, _ ->
            val n = now()
            val windowMs = r.int("window", 5) * 60_000L
            val cards = market.offClock(n).filter { n - market.lastFire(it, n) <= windowMs + Market.WINDOW_SEC * 1000L }
                .let { if (r.q["sort"] == "oldest") it.reversed() else it }.take(r.int("limit", 50))
            ok(offersBody(cards, n))
        }
        on("GET", "runner/form") { r, _ -> ok(market.form(r.q["build_id"], r.q["strategy"], now())) }
        on("GET", "runner/trail/{mint}") { _, p -> ok(market.trail(token(p["mint"]!!), now())) }
        on("GET", "runner/pit-gates") { _, _ ->
            ok(JSONObject().put("ok", true).put("gates", JSONArray(market.gates.map { g ->
                JSONObject().put("build_id", g.getString("build_id")).put("name", g.getString("name"))
                    .put("strategy", g.getString("strategy"))
            })))
        }
        on("GET", "runner/tips") { r, _ ->
            ok(market.tips((r.q["mints"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()))
        }

        // wallet and account
        on("GET", "wallet/balance") { r, _ -> ok(ledger.balance(r.q["address"] ?: "", r.chain())) }
        on("GET", "wallet/token_balance") { r, _ -> ok(ledger.tokenBalance(r.q["address"] ?: "", r.q["mint"] ?: "", r.chain())) }
        on("GET", "account/me") { r, _ -> ok(ledger.me(r.account().also { embeddedWallets(it, r.bearer) })) }
        on("GET", "account/prefs") { r, _ -> ok(ledger.prefs(r.account(), null)) }
        on("PUT", "account/prefs") { r, _ -> ok(ledger.prefs(r.account(), r.body)) }
        on("POST", "account/devices") { r, _ -> ok(ledger.addDevice(r.account(), r.body)) }
        on("GET", "account/addresses") { r, _ -> ok(ledger.savedAddresses(r.account(), r.q["chain"])) }
        on("GET", "rat/check") { r, _ -> ok(ledger.handleAvailable(r.q["handle"] ?: "", ledger.account(r.bearer))) }
        on("POST", "rat/claim") { r, _ -> ok(ledger.claimHandle(r.account(), r.body.optString("handle"))) }
        on("GET", "rats/top") { r, _ ->
            ok(ledger.topRats(ledger.account(r.bearer), r.q["quote_ccy"] ?: "SOL", r.int("limit", 25), now()))
        }

        // trading and risk
        on("GET", "action/quote") { r, _ ->
            ok(ledger.quote(r.q["side"] ?: "buy", r.q["size_sol"]?.toDoubleOrNull() ?: 0.0, r.q["fee_schedule"] ?: "default", r.chain()))
        }
        on("POST", "trade/execute") { r, _ -> ok(ledger.execute(r.account(), r.body, now())) }
        on("GET", "trade/fills") { r, _ -> ok(ledger.fills(r.account(), r.int("limit", 40), r.q["mint"], r.q["chain"])) }
        on("GET", "trade/positions") { r, _ -> ok(ledger.positions(r.account(), r.q["status"] ?: "open", r.q["chain"])) }
        on("GET", "trade/positions/{mint}") { r, p -> ok(ledger.position(r.account(), p["mint"]!!, r.q["chain"])) }
        on("GET", "trade/positions/by-id/{pid}/risk") { r, p -> ok(ledger.risk(ledger.positionOf(r.account(), pid(p)))) }
        on("PUT", "trade/positions/by-id/{pid}/risk") { r, p ->
            val pos = ledger.positionOf(r.account(), pid(p))
            ledger.putRules(pos, r.body.optJSONArray("rules") ?: throw HttpError(400, "missing_rules", "rules array is required"),
                r.body.optBoolean("replace", false))
            ok(ledger.risk(pos))
        }
        on("POST", "trade/positions/by-id/{pid}/risk/arm") { r, p ->
            val n = now()
            val res = ledger.arm(ledger.positionOf(r.account(), pid(p)), n)
            ledger.evaluate(n)
            ok(res)
        }
        on("DELETE", "trade/orders/{id}") { r, p -> ok(ledger.cancelRule(r.account(), p["id"]!!)) }
        // The server acts on a chain once the user's embedded wallet there carries a signer (every chain without a
        // sign-in origin).
        on("GET", "risk/protected_chains") { r, _ ->
            ok(ledger.protectedChains(if (signIn == null) null else embedded(r.bearer).filter { w ->
                (signInGet("wallets/${w.getString("id")}", r.bearer)?.optJSONArray("additional_signers")?.length() ?: 0) > 0
            }.map { if (it.optString("chain_type") == "solana") "solana" else "robinhood" }))
        }
        on("GET", "action/haul") { r, _ -> ok(ledger.haul(r.account(), r.q["quote_ccy"] ?: "SOL")) }
        on("GET", "action/runs") { r, _ -> ok(ledger.runs(r.account(), r.int("limit", 40), r.q["chain"], now())) }
        on("GET", "action/runs/{pid}") { r, p -> ok(ledger.run(r.account(), pid(p), now())) }

        // money
        for (dir in listOf("sol-to-rh", "rh-to-sol")) {
            on("GET", "account/bridge/$dir/quote") { r, _ -> ok(ledger.bridgeQuote(dir, r.q)) }
            on("POST", "account/bridge/$dir/execute") { r, _ -> ok(ledger.bridgeExecute(r.account(), dir, r.body, now())) }
            on("GET", "account/bridge/$dir/orders/{id}") { _, p -> ok(ledger.order(p["id"]!!)) }
        }
        on("POST", "account/withdraw/preflight") { r, _ -> ok(ledger.preflight(r.account(), r.body)) }
        on("POST", "account/withdraw/build") { r, _ -> ok(ledger.build(r.account(), r.body, now())) }
        on("POST", "account/withdraw/report") { r, _ -> ok(ledger.report(r.account(), r.body)) }
        on("GET", "account/withdrawals") { r, _ -> ok(ledger.history(r.account(), r.int("limit", 25).coerceIn(1, 100), r.q["before"])) }
        on("POST", "solana/send-raw") { r, _ ->
            val bytes = runCatching { Base64.getDecoder().decode(r.body.optString("transaction_base64")) }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "bad_transaction", "transaction_base64 is not base64")
            ok(ledger.sendRaw(bytes, evm = false, now = now()))
        }
        on("POST", "evm/send-raw") { r, _ ->
            val h = r.body.optString("raw_transaction").removePrefix("0x")
            if (h.isEmpty() || h.length % 2 != 0 || !h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                throw HttpError(400, "bad_transaction", "raw_transaction is not hex")
            }
            ok(ledger.sendRaw(ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, evm = true, now = now()))
        }

        ledger.onFill = { a, fill -> push(JSONObject().put("t", "fills").put("d", fill)) { it.account === a && "fills" in it.topics } }
    }

    private fun pid(p: Map<String, String>) = p["pid"]?.toLongOrNull() ?: throw HttpError(400, "invalid_id", "position id must be a number")

    /** Route one REST call; /stub/price and /stub/deposit are the controls. */
    fun dispatch(r: Req): Res = synchronized(lock) {
        try {
            if (r.path.trim('/') == "stub/price" && r.method == "POST") {
                val price = r.body.optDouble("price", Double.NaN)
                return Res(setPrice(r.body.optString("mint"), price))
            }
            if (r.path.trim('/') == "stub/deposit" && r.method == "POST") {
                return Res(ledger.deposit(r.body.optString("address"), r.body.optString("chain", "solana"), r.body.optDouble("amount", 0.0)))
            }
            val segs = r.path.removePrefix("/api/v1").trim('/').split('/')
            if (!r.path.startsWith("/api/v1/")) throw HttpError(404, "not_found", "no route ${r.path}")
            var pathMatched = false
            for (route in routes) {
                if (route.pattern.size != segs.size) continue
                val params = HashMap<String, String>()
                val match = route.pattern.indices.all { i ->
                    val p = route.pattern[i]
                    if (p.startsWith("{")) { params[p.trim('{', '}')] = segs[i]; true } else p == segs[i]
                }
                if (!match) continue
                pathMatched = true
                if (route.method == r.method) return route.handle(r, params)
            }
            if (pathMatched) throw HttpError(405, "method_not_allowed", "${r.method} not allowed on ${r.path}")
            throw HttpError(404, "not_found", "no route ${r.method} ${r.path}")
        } catch (e: HttpError) {
            Res(e.body(), e.code)
        } catch (e: Exception) {
            Res(HttpError(400, "bad_request", e.message ?: e.javaClass.simpleName).body(), 400)
        }
    }

    /** Move a held price (USD); "SOL"/"ETH" move the native prices. Armed rules are checked at once. */
    fun setPrice(mint: String, priceUsd: Double): JSONObject = synchronized(lock) {
        if (priceUsd.isNaN() || priceUsd <= 0) throw HttpError(400, "invalid_price", "price must be above zero")
        val n = now()
        when (mint.uppercase()) {
            "SOL" -> market.solUsd = priceUsd
            "ETH" -> market.ethUsd = priceUsd
            else -> market.setPrice(token(mint), priceUsd, n)
        }
        val fired = ledger.evaluate(n)
        if (mint.uppercase() == "SOL" || mint.uppercase() == "ETH") {
            push(JSONObject().put("t", "fx").put("d", market.fx())) { "fx" in it.topics }
        } else {
            val t = token(mint)
            push(JSONObject().put("t", "mark:${t.mint}").put("d", market.mark(t, n))) { it.watches(t.mint) }
        }
        JSONObject().put("ok", true).put("mint", mint).put("price_usd", priceUsd).put("fired", JSONArray(fired))
    }

    // ---- websocket

    inner class Conn(val session: DefaultWebSocketServerSession) {
        @Volatile var account: Account? = null
        val topics: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
        @Volatile var view: List<String> = emptyList()
        fun watches(mint: String) = "mark:$mint" in topics || mint in view
        fun send(o: JSONObject) { session.outgoing.trySend(Frame.Text(o.toString())) }
    }

    private fun push(frame: JSONObject, to: (Conn) -> Boolean) {
        for (c in conns) if (to(c)) c.send(frame)
    }

    private fun liveness(now: Long) = JSONObject().put("ts", now / 1000).put("server_time", iso(now))
        .put("conns", conns.size).put("pairs", market.tokens.size)

    private fun frame(topic: String, d: JSONObject) = JSONObject().put("t", topic).put("d", d)

    /** The current state of a topic, sent when it is subscribed and on each refresh. */
    private fun snapshot(c: Conn, topic: String, now: Long): JSONObject? {
        val mint = topic.substringAfter(':', "")
        val t = if (mint.isNotEmpty()) market.token(mint) else null
        return when {
            topic == "pit.cards" -> offersBody(market.live(now), now)
            topic == "fx" -> market.fx()
            topic == "liveness" -> liveness(now)
            topic == "fills" -> if (c.account != null) ledger.fills(c.account!!, 20, null, null) else null
            topic.startsWith("mark:") && t != null -> market.mark(t, now)
            topic.startsWith("bars:") && t != null -> JSONObject().put("mint", t.mint).put("tf", "3s").put("rows", market.bars(t, 3, 24, now))
            topic.startsWith("signals:") && t != null ->
                JSONObject().put("snapshot", true).put("mint", t.mint).put("signals", JSONArray(market.signals(t, now - 86_400_000L, now)))
            else -> null
        }
    }

    private fun onSocketText(c: Conn, text: String) = synchronized(lock) {
        val msg = runCatching { JSONObject(text) }.getOrNull()
            ?: return c.send(frame("error", JSONObject().put("error", "bad_json")))
        val n = now()
        val list = msg.optJSONArray("topics")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        when (msg.optString("op", msg.optString("type"))) {
            "auth" -> {
                c.account = ledger.account(msg.optString("token"))
                c.send(frame("auth", JSONObject().put("ok", c.account != null).put("handle", c.account?.handle ?: JSONObject.NULL)))
            }
            "sub" -> for (tp in list) {
                if (tp == "fills" && c.account == null) {
                    c.send(frame("error", JSONObject().put("error", "auth_required").put("topic", tp)))
                    continue
                }
                val snap = snapshot(c, tp, n)
                if (snap == null) {
                    c.send(frame("error", JSONObject().put("error", "unknown_topic").put("topic", tp)))
                    continue
                }
                c.topics.add(tp)
                if (tp != "fills") c.send(frame(tp, snap))
            }
            "unsub" -> c.topics.removeAll(list.toSet())
            "view" -> {
                val a = msg.optJSONArray("mints") ?: JSONArray()
                val mints = (0 until a.length()).map { a.optString(it) }.filter { market.token(it) != null }.distinct()
                val cap = 50
                c.view = mints.take(cap)
                c.send(frame("view.ack", JSONObject().put("mints", JSONArray(c.view)).put("cap", cap)
                    .put("dropped", JSONArray(mints.drop(cap)))))
            }
            "ping" -> c.send(frame("pong", JSONObject().put("ts", n / 1000)))
            else -> c.send(frame("error", JSONObject().put("error", "unknown_op")))
        }
    }

    // ---- ticker: prices, rules, bridge orders and pushes

    private var lastTick = 0L
    private var lastCards = ""

    private fun tick() = synchronized(lock) {
        val n = now()
        market.tick(n)
        ledger.evaluate(n)
        ledger.settleOrders(n)
        val sec = n / 1000
        if (sec % 5 == 0L) push(frame("liveness", liveness(n))) { "liveness" in it.topics }
        if (sec % 3 == 0L) {
            for (t in market.tokens) {
                val watching = conns.filter { it.watches(t.mint) || "bars:${t.mint}" in it.topics }
                if (watching.isEmpty()) continue
                val mark = market.mark(t, n)
                for (c in watching) {
                    if (c.watches(t.mint)) c.send(frame("mark:${t.mint}", mark))
                    if ("bars:${t.mint}" in c.topics) c.send(frame("bars:${t.mint}", JSONObject().put("mint", t.mint).put("tf", "3s")
                        .put("rows", market.bars(t, 3, 2, n))))
                }
            }
        }
        // A token that fired since the last tick brings new cards and new signals.
        val live = market.live(n).joinToString(",") { it.mint + "@" + market.lastFire(it, n) }
        if (live != lastCards || sec % 10 == 0L) {
            lastCards = live
            push(frame("pit.cards", offersBody(market.live(n), n))) { "pit.cards" in it.topics }
        }
        for (t in market.tokens) {
            val f = market.lastFire(t, n)
            if (f <= lastTick || f > n) continue
            for (s in market.signals(t, f, n)) push(frame("signals:${t.mint}", s)) { "signals:${t.mint}" in it.topics }
        }
        if (sec % 30 == 0L) push(frame("fx", market.fx())) { "fx" in it.topics }
        lastTick = n
    }

    fun start(port: Int = 0): AppServer {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/api/v1/ws/runner") {
                    val c = Conn(this)
                    conns.add(c)
                    try {
                        c.send(frame("hello", JSONObject().put("server_time", iso(now())).put("anon", true)))
                        for (f in incoming) if (f is Frame.Text) onSocketText(c, f.readText())
                    } finally {
                        conns.remove(c)
                    }
                }
                route("{...}") { handle { serve(call) } }
            }
        }
        s.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        lastTick = now()
        ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-ticker").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ runCatching { tick() } }, 1000 - now() % 1000, 1000, TimeUnit.MILLISECONDS) }
        return this
    }

    private suspend fun serve(call: ApplicationCall) {
        val text = call.receiveText()
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
        val res = if (body == null) {
            Res(HttpError(400, "bad_json", "the body is not a JSON object").body(), 400)
        } else {
            val q = call.request.queryParameters.entries().associate { it.key to (it.value.firstOrNull() ?: "") }
            dispatch(
                Req(
                    method = call.request.httpMethod.value,
                    path = call.request.path(),
                    q = q,
                    body = body,
                    bearer = call.request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7),
                    gate = call.request.cookies[GATE_COOKIE],
                    client = call.request.origin.remoteHost,
                )
            )
        }
        res.cookie?.let { call.response.header("Set-Cookie", it) }
        call.respondText(res.body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(res.code))
    }

    fun stop() {
        ticker?.shutdownNow()
        ticker = null
        server?.stop(100, 500)
        server = null
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8790
    val s = AppServer(signIn = args.getOrNull(1)).start(port)
    println("app server stand-in on ${s.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    Thread.currentThread().join()
}
