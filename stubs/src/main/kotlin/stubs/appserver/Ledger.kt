// Stand-in for the app's own server, for runs and tests on this machine; not the real service.
// Ledger side: the gate, accounts, trades with their fills, positions, risk rules and runs, the
// Top Rats board, the bridge and withdrawals. Everything is computed from the state held here.
package stubs.appserver

import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** An error answered in the body shape the app parses: {detail:{error,message,data:{error}}, error, why, message}. */
class HttpError(val code: Int, val error: String, message: String) : Exception(message) {
    fun body(): JSONObject = JSONObject()
        .put("ok", false)
        .put("detail", JSONObject().put("error", error).put("message", message).put("data", JSONObject().put("error", error)))
        .put("error", error)
        .put("why", error)
        .put("message", message)
}

internal fun sha(alg: String, vararg parts: Any): ByteArray {
    val md = MessageDigest.getInstance(alg)
    for (p in parts) md.update(if (p is ByteArray) p else p.toString().toByteArray())
    return md.digest()
}

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

internal fun base58(b: ByteArray): String {
    var n = BigInteger(1, b)
    val sb = StringBuilder()
    val base = BigInteger.valueOf(58)
    while (n > BigInteger.ZERO) {
        val qr = n.divideAndRemainder(base)
        sb.append(B58[qr[1].toInt()])
        n = qr[0]
    }
    for (x in b) if (x.toInt() == 0) sb.append('1') else break
    return sb.reverse().toString()
}

internal fun base58Decode(s: String): ByteArray? {
    var n = BigInteger.ZERO
    for (c in s) {
        val i = B58.indexOf(c)
        if (i < 0) return null
        n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(i.toLong()))
    }
    val raw = n.toByteArray().dropWhile { it.toInt() == 0 }
    return ByteArray(s.takeWhile { it == '1' }.length) + raw.toByteArray()
}

internal fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

class Account(val key: String, val number: Int) {
    var handle = "rat$number"
    var solAddress: String = base58(sha("SHA-256", "sol-wallet:", key))
    var rhAddress: String = "0x" + hex(sha("SHA-256", "rh-wallet:", key)).take(40)
    var sol = 0.0
    var eth = 0.0
    val tokens = HashMap<String, Double>()
    val prefs = JSONObject()
    var prefsStored = false
    val devices = ArrayList<JSONObject>()
    val addresses = ArrayList<JSONObject>()

    fun address(chain: String) = if (chain == "robinhood") rhAddress else solAddress
    fun native(chain: String) = if (chain == "robinhood") eth else sol
    fun addNative(chain: String, v: Double) { if (chain == "robinhood") eth += v else sol += v }
}

class Position(val id: Long, val account: Account, val token: Token, val openedAt: Long) {
    var qty = 0.0
    var boughtQty = 0.0
    var costNative = 0.0
    var costUsd = 0.0
    var netNative = 0.0
    var netUsd = 0.0
    var feesNative = 0.0
    var feesUsd = 0.0
    var proceedsNative = 0.0
    var proceedsUsd = 0.0
    var peakNative = 0.0
    var closedAt: Long? = null
    var outcome: String? = null
    var closedBy: String? = null
    val chain get() = token.chain
    val open get() = closedAt == null
    val avgEntry get() = if (boughtQty > 0) netNative / boughtQty else 0.0
    val avgEntryUsd get() = if (boughtQty > 0) netUsd / boughtQty else 0.0
}

class Ledger(data: JSONObject, private val market: Market) {
    private val unusedCodes = LinkedHashSet<String>()
    private val usedCodes = HashSet<String>()
    private val gatePasses = HashSet<String>()
    private val failedTries = HashMap<String, ArrayList<Long>>()
    private val claimedHandles: Set<String>
    private val feeSchedules = data.getJSONObject("fee_schedules")
    private val startBalances = data.getJSONObject("start_balances")
    private val season = data.getJSONObject("season")

    private val accounts = LinkedHashMap<String, Account>()
    private val positions = LinkedHashMap<Long, Position>()
    private val fills = ArrayList<Pair<Account, JSONObject>>()
    private val rules = LinkedHashMap<String, JSONObject>()
    private val orders = LinkedHashMap<String, JSONObject>()
    private val withdrawals = LinkedHashMap<Long, JSONObject>()
    private var nextId = 1000L

    /** Told of every fill (the server pushes it on the `fills` topic). */
    var onFill: (Account, JSONObject) -> Unit = { _, _ -> }

    init {
        val c = data.getJSONArray("codes")
        for (i in 0 until c.length()) unusedCodes.add(normalizeCode(c.getString(i)))
        val h = data.getJSONArray("claimed_handles")
        claimedHandles = (0 until h.length()).map { h.getString(it).lowercase() }.toSet()
    }

    private fun id() = ++nextId

    // ---- gate

    fun normalizeCode(raw: String) = raw.trim().uppercase().filter { it.isLetterOrDigit() }

    fun scarcity(): JSONObject {
        val inside = gatePasses.size + accounts.size
        return JSONObject().put("rats_inside", inside).put("codes_left", unusedCodes.size)
            .put("footer", "$inside RATS INSIDE · ${unusedCodes.size} CODES LEFT")
    }

    /** Returns the new gate pass (the cookie value). */
    fun redeem(rawCode: String, client: String, now: Long): String {
        val tries = failedTries.getOrPut(client) { ArrayList() }
        tries.removeAll { now - it > 60_000 }
        if (tries.size >= 5) throw HttpError(429, "too_many_tries", "too many tries, wait a minute")
        val code = normalizeCode(rawCode)
        if (code in usedCodes) {
            tries.add(now)
            throw HttpError(403, "code_used", "this code was already used")
        }
        if (!unusedCodes.remove(code)) {
            tries.add(now)
            throw HttpError(403, "invalid_code", "no such code")
        }
        usedCodes.add(code)
        val pass = hex(sha("SHA-256", "gate:", code, now))
        gatePasses.add(pass)
        return pass
    }

    fun gateOk(pass: String?) = pass != null && pass in gatePasses

    // ---- accounts

    /** Any non-empty Bearer token is an account, keyed by the JWT `sub` claim when there is one. */
    fun account(bearer: String?): Account? {
        val tok = bearer?.trim()?.ifEmpty { null } ?: return null
        val parts = tok.split('.')
        val key = if (parts.size == 3) {
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).optString("sub") }
                .getOrNull()?.ifBlank { null } ?: tok
        } else tok
        return accounts.getOrPut(key) {
            Account(key, accounts.size + 1).also {
                it.sol = startBalances.optDouble("sol", 0.0)
                it.eth = startBalances.optDouble("eth", 0.0)
            }
        }
    }

    fun me(a: Account): JSONObject = JSONObject().put("ok", true).put(
        "account",
        JSONObject().put("id", a.key).put("handle", a.handle).put("rat_number", a.number)
            .put("wallets", JSONArray()
                .put(JSONObject().put("address", a.solAddress).put("chain", "solana").put("chain_type", "solana"))
                .put(JSONObject().put("address", a.rhAddress).put("chain", "robinhood").put("chain_type", "ethereum")))
            .put("devices", JSONArray(a.devices))
    )

    private fun owner(address: String): Account? =
        accounts.values.firstOrNull { it.solAddress == address || it.rhAddress.equals(address, ignoreCase = true) }

    fun validAddress(address: String, chain: String): Boolean =
        if (chain == "robinhood") Regex("0x[0-9a-fA-F]{40}").matches(address)
        else address.length in 32..44 && base58Decode(address)?.size == 32

    /** A transfer into [address] from outside: its owner's native balance grows by [amount]. */
    fun deposit(address: String, chain: String, amount: Double): JSONObject {
        val a = owner(address) ?: throw HttpError(404, "unknown_address", "no account holds $address")
        a.addNative(chain, amount)
        return balance(address, chain)
    }

    fun balance(address: String, chain: String): JSONObject {
        if (!validAddress(address, chain)) throw HttpError(400, "invalid_address", "not a $chain address")
        val a = owner(address)
        val native = a?.native(chain) ?: 0.0
        var usd = native * market.nativeUsd(chain)
        a?.tokens?.forEach { (m, q) -> market.token(m)?.takeIf { it.chain == chain }?.let { usd += q * it.price } }
        val o = JSONObject().put("ok", true).put("address", address).put("chain", chain).put("balance_usd", usd)
        return if (chain == "robinhood") o.put("eth", native) else o.put("sol", native)
    }

    fun tokenBalance(address: String, mint: String, chain: String): JSONObject {
        val t = market.token(mint) ?: throw HttpError(404, "unknown_mint", "unknown mint $mint")
        if (!validAddress(address, chain)) throw HttpError(400, "invalid_address", "not a $chain address")
        val ui = owner(address)?.tokens?.get(t.mint) ?: 0.0
        val raw = BigDecimal.valueOf(ui).movePointRight(t.decimals).toBigInteger()
        return JSONObject().put("ok", true).put("mint", t.mint).put("decimals", t.decimals)
            .put("amount_raw", raw.toString()).put("ui_amount", ui)
    }

    private val prefKeys = listOf("notify_new_runners", "notify_only_followed", "notify_runs_closing", "notify_followed_rats")
    private val prefDefaults = mapOf("notify_new_runners" to true, "notify_only_followed" to false,
        "notify_runs_closing" to true, "notify_followed_rats" to true)

    fun prefs(a: Account, put: JSONObject?): JSONObject {
        if (put != null) {
            for (k in prefKeys) if (put.has(k)) {
                val v = put.opt(k) as? Boolean ?: throw HttpError(400, "invalid_pref", "$k must be true or false")
                a.prefs.put(k, v)
            }
            a.prefsStored = true
        }
        val o = JSONObject().put("ok", true).put("stored", a.prefsStored)
        for (k in prefKeys) o.put(k, a.prefs.optBoolean(k, prefDefaults.getValue(k)))
        return o
    }

    fun addDevice(a: Account, body: JSONObject): JSONObject {
        val token = body.optString("token").ifBlank { throw HttpError(400, "missing_token", "token is required") }
        a.devices.removeAll { it.optString("token") == token }
        a.devices.add(JSONObject().put("platform", body.optString("platform")).put("token", token)
            .put("app_version", body.optString("app_version")))
        return JSONObject().put("ok", true).put("devices", a.devices.size)
    }

    fun handleAvailable(handle: String, me: Account?): JSONObject {
        val h = handle.trim().lowercase()
        val taken = h in claimedHandles || accounts.values.any { it.handle == h && it !== me }
        return JSONObject().put("ok", true).put("handle", h).put("available", h.isNotEmpty() && !taken)
    }

    fun claimHandle(a: Account, handle: String): JSONObject {
        val h = handle.trim().lowercase()
        if (!handleAvailable(h, a).getBoolean("available")) throw HttpError(409, "handle_taken", "handle '$h' is not available")
        a.handle = h
        return JSONObject().put("ok", true).put("handle", h)
    }

    fun savedAddresses(a: Account, chain: String?): JSONObject =
        JSONObject().put("ok", true).put("addresses", JSONArray(a.addresses.filter { chain.isNullOrBlank() || it.optString("chain") == chain }))

    // ---- trading

    fun feeBps(schedule: String, size: Double): Int {
        val tiers = feeSchedules.optJSONArray(schedule) ?: feeSchedules.getJSONArray("default")
        var bps = tiers.getJSONObject(0).getInt("bps")
        for (i in 0 until tiers.length()) {
            val t = tiers.getJSONObject(i)
            if (size >= t.getDouble("min_size")) bps = t.getInt("bps")
        }
        return bps
    }

    private fun feeLabel(bps: Int) = BigDecimal(bps).movePointLeft(2).stripTrailingZeros().toPlainString() + "%"

    fun quote(side: String, size: Double, schedule: String, chain: String): JSONObject {
        if (size < 0 || size.isNaN()) throw HttpError(400, "invalid_size", "size must be a positive number")
        val bps = feeBps(schedule, size)
        val fee = size * bps / 10_000.0
        return JSONObject().put("ok", true).put("side", side).put("chain", chain).put("fee_schedule", schedule)
            .put("size_native", size).put("fee_bps", bps).put("fee_label", feeLabel(bps))
            .put("fee_native", fee).put("net_native", size - fee).put("native_symbol", market.nativeSymbol(chain))
    }

    private fun fillJson(id: Long, p: Position, side: String, qty: Double, size: Double, fee: Double, bps: Int, trigger: String?, now: Long): JSONObject {
        val px = market.priceNative(p.token)
        val sig = base58(sha("SHA-512", "fill:", id, p.id, side, qty, size, now))
        return JSONObject()
            .put("id", id).put("fill_id", id).put("position_id", p.id)
            .put("status", "landed").put("why", JSONObject.NULL)
            .put("side", side).put("mint", p.token.mint).put("symbol", p.token.symbol).put("chain", p.chain)
            .put("price", px).put("price_usd", p.token.price).put("qty", qty)
            .put("size_native", size).put("fee_native", fee).put("fee_bps", bps)
            .put("signature", sig).put("trigger", trigger ?: JSONObject.NULL).put("ts", iso(now))
    }

    private fun record(a: Account, fill: JSONObject) {
        fills.add(a to fill)
        onFill(a, fill)
    }

    fun openPosition(a: Account, t: Token): Position? = positions.values.firstOrNull { it.account === a && it.token === t && it.open }

    fun execute(a: Account, body: JSONObject, now: Long): JSONObject {
        val t = market.token(body.optString("mint")) ?: throw HttpError(404, "unknown_mint", "unknown mint ${body.optString("mint")}")
        val chain = body.optString("chain", t.chain).let { if (it == "rh") "robinhood" else it }.ifBlank { t.chain }
        if (chain != t.chain) throw HttpError(400, "chain_mismatch", "${t.symbol} trades on ${t.chain}, not $chain")
        val schedule = body.optString("fee_schedule", "default")
        return when (body.optString("side")) {
            "buy" -> buy(a, t, body, schedule, now)
            "sell" -> {
                val p = openPosition(a, t) ?: throw HttpError(404, "no_position", "no open ${t.symbol} position")
                val qty = when {
                    body.has("token_amount_raw") -> BigDecimal(body.get("token_amount_raw").toString())
                        .movePointLeft(body.optInt("token_decimals", t.decimals)).toDouble()
                    body.has("token_amount") -> body.getDouble("token_amount")
                    else -> throw HttpError(400, "missing_amount", "token_amount or token_amount_raw is required")
                }
                if (qty <= 0) throw HttpError(400, "invalid_amount", "sell amount must be above zero")
                if (qty > p.qty * (1 + 1e-9)) throw HttpError(400, "insufficient_tokens", "holding ${p.qty}, asked to sell $qty")
                val fill = sell(p, minOf(qty, p.qty), schedule, "bailed", "bailed", null, now)
                JSONObject().put("ok", true).put("chain", chain).put("ledger", ledgerBlock(fill, p))
                    .put("submit", JSONObject().put("signature", fill.getString("signature")))
            }
            else -> throw HttpError(400, "invalid_side", "side must be buy or sell")
        }
    }

    private fun ledgerBlock(fill: JSONObject, p: Position) = JSONObject()
        .put("fill_id", fill.getLong("id")).put("position_id", p.id).put("status", fill.getString("status"))
        .put("signature", fill.getString("signature")).put("why", JSONObject.NULL)
        .put("price", fill.getDouble("price")).put("qty", p.qty).put("avg_entry", p.avgEntry)
        .put("fee_native", fill.getDouble("fee_native")).put("fee_bps", fill.getInt("fee_bps"))

    private fun buy(a: Account, t: Token, body: JSONObject, schedule: String, now: Long): JSONObject {
        val size = if (t.chain == "robinhood") body.optDouble("eth_amount", body.optDouble("size_sol", body.optDouble("amount", Double.NaN)))
        else body.optDouble("size_sol", body.optDouble("amount", Double.NaN))
        if (size.isNaN() || size <= 0) throw HttpError(400, "invalid_size", "buy size must be above zero")
        if (size > a.native(t.chain) + 1e-12) {
            throw HttpError(400, "insufficient_balance", "not enough ${market.nativeSymbol(t.chain)}: have ${a.native(t.chain)}, need $size")
        }
        val slippage = body.optDouble("slippage_pct", 25.0)
        if (slippage < 0 || slippage > 100) throw HttpError(400, "invalid_slippage", "slippage_pct must be within 0..100")
        val bps = feeBps(schedule, size)
        val fee = size * bps / 10_000.0
        val px = market.priceNative(t)
        val qty = (size - fee) / px
        val nativeUsd = market.nativeUsd(t.chain)
        a.addNative(t.chain, -size)
        a.tokens[t.mint] = (a.tokens[t.mint] ?: 0.0) + qty
        val p = openPosition(a, t) ?: Position(id(), a, t, now).also { positions[it.id] = it }
        p.qty += qty
        p.boughtQty += qty
        p.costNative += size
        p.costUsd += size * nativeUsd
        p.netNative += size - fee
        p.netUsd += (size - fee) * nativeUsd
        p.feesNative += fee
        p.feesUsd += fee * nativeUsd
        p.peakNative = maxOf(p.peakNative, px)
        val fill = fillJson(id(), p, "buy", qty, size, fee, bps, null, now)
        record(a, fill)
        val staged = body.optJSONArray("rules") ?: body.optJSONObject("extra")?.optJSONArray("rules")
            ?: body.optJSONObject("risk")?.optJSONArray("rules")
        val ledger = ledgerBlock(fill, p)
        if (staged != null && staged.length() > 0) {
            val ids = putRules(p, staged, replace = false)
            val armed = arm(p, now)
            ledger.put("risk", JSONObject().put("staged", JSONArray(ids)).put("armed_n", armed.getInt("armed_n"))
                .put("armed_ids", armed.getJSONArray("armed_ids")))
        }
        evaluate(now)
        return JSONObject().put("ok", true).put("chain", t.chain).put("ledger", ledger)
            .put("submit", JSONObject().put("signature", fill.getString("signature")))
    }

    private fun sell(p: Position, qty: Double, schedule: String, outcome: String, by: String, trigger: String?, now: Long): JSONObject {
        val a = p.account
        val px = market.priceNative(p.token)
        val gross = qty * px
        val bps = feeBps(schedule, gross)
        val fee = gross * bps / 10_000.0
        val nativeUsd = market.nativeUsd(p.chain)
        a.addNative(p.chain, gross - fee)
        a.tokens[p.token.mint] = ((a.tokens[p.token.mint] ?: 0.0) - qty).coerceAtLeast(0.0)
        p.qty -= qty
        p.proceedsNative += gross - fee
        p.proceedsUsd += (gross - fee) * nativeUsd
        p.feesNative += fee
        p.feesUsd += fee * nativeUsd
        val fill = fillJson(id(), p, "sell", qty, gross - fee, fee, bps, trigger, now)
        if (p.qty <= p.boughtQty * 1e-9) {
            p.qty = 0.0
            p.closedAt = now
            p.outcome = outcome
            p.closedBy = by
            for (r in rulesOf(p)) if (r.getString("state") in LIVE) r.put("state", "cancelled")
        }
        record(a, fill)
        return fill
    }

    fun fills(a: Account, limit: Int, mint: String?, chain: String?): JSONObject {
        val rows = fills.filter { (acc, f) ->
            acc === a && (mint.isNullOrBlank() || f.getString("mint").equals(mint, true)) &&
                (chain.isNullOrBlank() || f.getString("chain") == chain)
        }.map { it.second }.reversed().take(limit)
        return JSONObject().put("ok", true).put("fills", JSONArray(rows))
    }

    fun positionJson(p: Position): JSONObject = JSONObject()
        .put("id", p.id).put("position_id", p.id).put("mint", p.token.mint).put("symbol", p.token.symbol)
        .put("chain", p.chain).put("qty", p.qty).put("original_qty", p.boughtQty)
        .put("avg_entry", p.avgEntry).put("avg_entry_usd", p.avgEntryUsd).put("decimals", p.token.decimals)
        .put("cost_native", p.costNative).put("cost_usd", p.costUsd)
        .put("status", if (p.open) "open" else "closed").put("opened_at", iso(p.openedAt))
        .put("armed_n", rulesOf(p).count { it.getString("state") == "armed" })
        .put("price_now", market.priceNative(p.token)).put("price_usd_now", p.token.price)
        .put("name", p.token.name).put("mark_usd", p.token.price).put("value_usd", p.qty * p.token.price)
        .put("unrealized_usd", p.qty * (p.token.price - p.costUsd / p.boughtQty)).put("mcap_usd", p.token.mcapUsd)
        .put("entry_mcap_usd", p.avgEntryUsd * p.token.supply).put("price_state", "live").put("usd_as_of", iso(p.token.times.last()))

    fun positions(a: Account, status: String, chain: String?): JSONObject {
        val rows = positions.values.filter {
            it.account === a && (chain.isNullOrBlank() || it.chain == chain) &&
                (status == "all" || (status == "open") == it.open)
        }
        return JSONObject().put("ok", true).put("positions", JSONArray(rows.map(::positionJson)))
    }

    fun position(a: Account, mint: String, chain: String?): JSONObject {
        val t = market.token(mint) ?: throw HttpError(404, "unknown_mint", "unknown mint $mint")
        if (!chain.isNullOrBlank() && chain != t.chain) throw HttpError(400, "chain_mismatch", "${t.symbol} trades on ${t.chain}")
        return JSONObject().put("ok", true).put("position", openPosition(a, t)?.let(::positionJson) ?: JSONObject.NULL)
    }

    // ---- risk rules

    private val LIVE = setOf("armed", "warming", "draft")
    private val KINDS = setOf("target", "take_profit", "stop", "trail", "time")

    private fun rulesOf(p: Position) = rules.values.filter { it.getLong("position_id") == p.id }

    fun positionOf(a: Account, pid: Long): Position =
        positions[pid]?.takeIf { it.account === a } ?: throw HttpError(404, "no_position", "no position $pid")

    fun risk(p: Position): JSONObject {
        val rs = rulesOf(p).filter { it.getString("state") != "cancelled" }.sortedBy { it.optInt("ord") }
        return JSONObject().put("ok", true).put("position_id", p.id).put("mint", p.token.mint)
            .put("armed_n", rs.count { it.getString("state") == "armed" }).put("rules", JSONArray(rs))
    }

    fun putRules(p: Position, incoming: JSONArray, replace: Boolean): List<String> {
        if (!p.open) throw HttpError(409, "position_closed", "position ${p.id} is closed")
        val checked = (0 until incoming.length()).map { i ->
            val r = incoming.optJSONObject(i) ?: throw HttpError(400, "invalid_rule", "rule $i is not an object")
            val kind = r.optString("kind")
            if (kind !in KINDS) throw HttpError(400, "invalid_rule", "rule $i has unknown kind '$kind'")
            if (r.optString("cmp") !in setOf("gte", "lte")) throw HttpError(400, "invalid_rule", "rule $i needs cmp gte or lte")
            if (r.optDouble("value", Double.NaN).isNaN()) throw HttpError(400, "invalid_rule", "rule $i needs a numeric value")
            r
        }
        if (replace) for (r in rulesOf(p)) if (r.getString("state") in LIVE) r.put("state", "cancelled")
        return checked.map { src ->
            val r = JSONObject(src.toString())
            val id = r.optString("id").ifBlank { "r-" + UUID.randomUUID().toString().take(8) }
            r.put("id", id).put("position_id", p.id).put("mint", p.token.mint).put("state", "draft")
                .put("frame", r.optString("frame", "entry"))
                .put("halted_reason", JSONObject.NULL)
            rules[id] = r
            id
        }
    }

    fun arm(p: Position, now: Long): JSONObject {
        if (!p.open) {
            return JSONObject().put("ok", false).put("armed_n", 0).put("armed_ids", JSONArray())
                .put("message", "position ${p.id} is closed").put("code", "position_closed")
        }
        for (r in rulesOf(p)) if (r.getString("state") == "draft") r.put("state", "armed").put("armed_at", iso(now)).put("armed_ms", now)
        val armed = rulesOf(p).filter { it.getString("state") == "armed" }.map { it.getString("id") }
        return JSONObject().put("ok", armed.isNotEmpty()).put("armed_n", armed.size).put("armed_ids", JSONArray(armed))
            .put("message", if (armed.isEmpty()) "nothing to arm" else "armed ${armed.size}")
            .put("code", if (armed.isEmpty()) "no_rules" else "armed")
    }

    fun cancelRule(a: Account, id: String): JSONObject {
        val r = rules[id]?.takeIf { positions[it.getLong("position_id")]?.account === a }
            ?: throw HttpError(404, "no_order", "no order $id")
        if (r.getString("state") in LIVE) r.put("state", "cancelled")
        return JSONObject().put("ok", true).put("id", id).put("state", r.getString("state"))
    }

    fun protectedChains(armed: List<String>?): JSONObject =
        JSONObject().put("ok", true).put("chains", JSONArray((armed ?: market.tokens.map { it.chain }).distinct()))

    /** Check every armed rule against the prices held now; fired rules sell and may close the run. */
    fun evaluate(now: Long): List<JSONObject> {
        val fired = ArrayList<JSONObject>()
        for (p in positions.values.filter { it.open }) {
            val px = market.priceNative(p.token)
            p.peakNative = maxOf(p.peakNative, px)
            val entry = p.avgEntry
            if (entry <= 0) continue
            for (r in rulesOf(p).filter { it.getString("state") == "armed" }.sortedBy { it.optInt("ord") }) {
                if (!p.open) break
                val v = r.getDouble("value")
                val abs = r.optString("frame") == "abs"
                val ratio = px / entry
                val hit = when (r.getString("kind")) {
                    "target", "take_profit" -> if (abs) p.token.price >= v else ratio >= v
                    "stop" -> if (abs) p.token.price <= v else (ratio - 1.0) * 100.0 <= v
                    "trail" -> {
                        val peakGain = p.peakNative / entry - 1.0
                        peakGain > 0 && ratio - 1.0 <= peakGain * v / 100.0
                    }
                    "time" -> (now - r.optLong("armed_ms", now)) / 1000.0 >= v
                    else -> false
                }
                if (!hit) continue
                val effect = r.optJSONObject("effect")
                val pct = effect?.optDouble("pct", 100.0) ?: 100.0
                val base = if (effect?.optString("basis") == "current") p.qty else p.boughtQty
                val qty = minOf(p.qty, base * pct / 100.0)
                val (outcome, by) = when (r.getString("kind")) {
                    "target", "take_profit" -> "cheesed" to "cheese"
                    "stop" -> "snapped" to "floor"
                    "trail" -> (if (ratio > 1.0) "cheesed" else "snapped") to "tail"
                    else -> "timed" to "curfew"
                }
                r.put("state", "fired").put("fired_at", iso(now))
                if (qty <= 0) continue
                val fill = sell(p, qty, "runner", outcome, by, r.getString("id"), now)
                fired.add(JSONObject().put("rule_id", r.getString("id")).put("position_id", p.id)
                    .put("outcome", if (p.open) JSONObject.NULL else outcome).put("fill_id", fill.getLong("id")))
            }
        }
        return fired
    }

    // ---- runs, haul, top rats

    private fun chainOfCcy(ccy: String): String? = when (ccy.uppercase()) {
        "ETH" -> "robinhood"
        "SOL" -> "solana"
        else -> null
    }

    private fun realized(p: Position) = p.proceedsNative - p.costNative
    private fun realizedUsd(p: Position) = p.proceedsUsd - p.costUsd

    fun runJson(p: Position, now: Long): JSONObject {
        val o = JSONObject().put("position_id", p.id).put("mint", p.token.mint).put("symbol", p.token.symbol)
            .put("chain", p.chain).put("outcome", p.outcome ?: JSONObject.NULL).put("closed_by", p.closedBy ?: JSONObject.NULL)
            .put("pnl_incomplete", p.open)
            .put("cost_native", p.costNative).put("proceeds_native", p.proceedsNative).put("fees_native", p.feesNative)
            .put("cost_usd", p.costUsd).put("proceeds_usd", p.proceedsUsd).put("fees_usd", p.feesUsd)
            .put("hold_sec", (((p.closedAt ?: now) - p.openedAt) / 1000).toInt())
            .put("opened_at", iso(p.openedAt)).put("closed_at", p.closedAt?.let(::iso) ?: JSONObject.NULL)
        if (p.chain == "solana") o.put("cost_sol", p.costNative).put("proceeds_sol", p.proceedsNative).put("fees_sol", p.feesNative)
        if (!p.open) {
            o.put("realized_native", realized(p)).put("realized_usd", realizedUsd(p))
                .put("cheese_pct", realized(p) / p.costNative * 100.0)
            if (p.chain == "solana") o.put("realized_sol", realized(p))
        }
        return o
    }

    fun runs(a: Account, limit: Int, chain: String?, now: Long): JSONObject {
        val rows = positions.values.filter { it.account === a && !it.open && (chain.isNullOrBlank() || it.chain == chain) }
            .sortedByDescending { it.closedAt }.take(limit).map { runJson(it, now) }
        return JSONObject().put("ok", true).put("runs", JSONArray(rows))
    }

    fun run(a: Account, pid: Long, now: Long): JSONObject = JSONObject().put("ok", true).put("run", runJson(positionOf(a, pid), now))

    private fun closedRuns(a: Account?, ccy: String) = positions.values.filter {
        (a == null || it.account === a) && !it.open && (chainOfCcy(ccy) == null || it.chain == chainOfCcy(ccy))
    }

    fun haul(a: Account, ccy: String): JSONObject {
        val rs = closedRuns(a, ccy)
        val usd = chainOfCcy(ccy) == null
        val o = JSONObject().put("ok", true).put("quote_ccy", ccy.uppercase()).put("source", "ledger")
            .put("runs_sent", rs.size).put("empty", rs.isEmpty()).put("incomplete_runs", 0)
            .put("cheesed", rs.count { it.outcome == "cheesed" }).put("snapped", rs.count { it.outcome == "snapped" })
            .put("bailed", rs.count { it.outcome == "bailed" }).put("timed", rs.count { it.outcome == "timed" })
            .put("total_realized_usd", rs.sumOf(::realizedUsd))
        if (rs.isEmpty()) return o
        o.put("total_realized", if (usd) rs.sumOf(::realizedUsd) else rs.sumOf(::realized))
            .put("hit_rate", rs.count { realized(it) > 0 }.toDouble() / rs.size)
            .put("best_run", if (usd) rs.maxOf(::realizedUsd) else rs.maxOf(::realized))
            .put("best_run_usd", rs.maxOf(::realizedUsd))
            .put("avg_hold_sec", rs.map { (it.closedAt!! - it.openedAt) / 1000.0 }.average())
        return o
    }

    private fun tier(haul: Double) = when {
        haul >= 10 -> "BIG CHEESE"
        haul >= 1 -> "GNAWER"
        haul > 0 -> "NIBBLER"
        else -> "PUP"
    }

    fun topRats(me: Account?, ccy: String, limit: Int, now: Long): JSONObject {
        val usd = chainOfCcy(ccy) == null
        val length = season.optLong("length_days", 7) * 86_400_000L
        val seasonStart = now / length * length
        val board = accounts.values.mapNotNull { a ->
            val rs = closedRuns(a, ccy).filter { it.closedAt!! >= seasonStart }
            if (rs.isEmpty()) null else Triple(a, rs, if (usd) rs.sumOf(::realizedUsd) else rs.sumOf(::realized))
        }.sortedByDescending { it.third }
        fun row(i: Int) = board[i].let { (a, rs, haul) ->
            JSONObject().put("ok", true).put("rank", i + 1).put("handle", a.handle).put("rat_number", a.number)
                .put("haul", haul).put("runs_sent", rs.size)
                .put("hit_rate", rs.count { realized(it) > 0 }.toDouble() / rs.size).put("tier_label", tier(haul))
        }
        val fees = closedRuns(null, ccy).filter { it.closedAt!! >= seasonStart }
            .sumOf { if (usd) it.feesUsd else it.feesNative }
        val o = JSONObject().put("ok", true).put("n", board.size)
            .put("season", JSONObject().put("id", season.getString("id")).put("label", season.getString("label"))
                .put("seconds_remaining", (seasonStart + length - now) / 1000).put("pot", fees * 0.5))
            .put("rows", JSONArray(board.indices.take(limit).map(::row)))
        val mine = board.indexOfFirst { it.first === me }
        if (mine >= 0) {
            o.put("me", row(mine).put("gap_to_40", if (mine < 40 || board.size < 40) 0.0 else board[39].third - board[mine].third))
        }
        return o
    }

    fun racingNow(): Int = positions.values.filter { it.open }.map { it.account }.distinct().size

    fun mintStats(t: Token): Triple<Int, Int, Int> {
        val ps = positions.values.filter { it.token === t }
        return Triple(ps.size, ps.count { it.open }, ps.map { it.account }.distinct().size)
    }

    // ---- bridge: SOL <-> ETH between the account's two wallets

    private fun bridgeQuote(dir: String, amount: String?): JSONObject {
        val amt = amount?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
            ?: throw HttpError(400, "invalid_amount", "amount must be a positive number")
        val toRh = dir == "sol-to-rh"
        val srcDec = if (toRh) 9 else 18
        val dstDec = if (toRh) 18 else 9
        val src = amt.movePointRight(srcDec).toBigInteger()
        val fee = src.divide(BigInteger.valueOf(1000))
        val opex = if (toRh) BigInteger.valueOf(2_000_000) else BigInteger.TEN.pow(14).multiply(BigInteger.valueOf(5))
        val give = src - fee - opex
        if (give.signum() <= 0) {
            throw HttpError(400, "error_low_give_amount", "amount too small to cover the bridge's operating expense")
        }
        val giveUsd = BigDecimal(give).movePointLeft(srcDec).toDouble() * if (toRh) market.solUsd else market.ethUsd
        val dst = BigDecimal.valueOf(giveUsd / if (toRh) market.ethUsd else market.solUsd).movePointRight(dstDec).toBigInteger()
        return JSONObject().put("ok", true).put("direction", dir)
            .put("src", JSONObject().put("amount", src.toString()).put("decimals", srcDec).put("symbol", if (toRh) "SOL" else "ETH"))
            .put("dst", JSONObject().put("amount", dst.toString()).put("decimals", dstDec).put("symbol", if (toRh) "ETH" else "SOL")
                .put("approximate_usd", giveUsd))
            .put("protocol_fee", fee.toString()).put("prepended_operating_expense", opex.toString())
    }

    fun bridgeQuote(dir: String, q: Map<String, String>): JSONObject =
        bridgeQuote(dir, if (dir == "sol-to-rh") q["amount_sol"] else q["amount_eth"])

    fun bridgeExecute(a: Account, dir: String, body: JSONObject, now: Long): JSONObject {
        val amtKey = if (dir == "sol-to-rh") "amount_sol" else "amount_eth"
        val quote = bridgeQuote(dir, body.opt(amtKey)?.toString())
        val srcChain = if (dir == "sol-to-rh") "solana" else "robinhood"
        val amount = body.get(amtKey).toString().toDouble()
        if (amount > a.native(srcChain) + 1e-12) {
            throw HttpError(400, "insufficient_balance", "not enough ${market.nativeSymbol(srcChain)} to move $amount")
        }
        a.addNative(srcChain, -amount)
        val id = hex(sha("SHA-256", "order:", a.key, dir, amount, now)).take(32)
        quote.put("order_id", id)
        orders[id] = JSONObject().put("order_id", id).put("direction", dir).put("status", "created")
            .put("created_ms", now).put("account", a.key).put("quote", quote)
        val sig = base58(sha("SHA-512", "bridge:", id))
        return JSONObject().put("ok", true).put("order_id", id).put("quote", quote)
            .put("sign", JSONObject().put("signature", sig))
    }

    fun order(id: String): JSONObject {
        val o = orders[id] ?: throw HttpError(404, "no_order", "no bridge order $id")
        return JSONObject().put("ok", true).put("order_id", id).put("status", o.getString("status"))
            .put("direction", o.getString("direction")).put("quote", o.getJSONObject("quote"))
    }

    /** Orders arrive six seconds after they were made: the destination wallet is credited then. */
    fun settleOrders(now: Long) {
        for (o in orders.values) {
            if (o.getString("status") != "created" || now - o.getLong("created_ms") < 6_000) continue
            val a = accounts[o.getString("account")] ?: continue
            val dst = o.getJSONObject("quote").getJSONObject("dst")
            val amount = BigDecimal(dst.getString("amount")).movePointLeft(dst.getInt("decimals")).toDouble()
            a.addNative(if (o.getString("direction") == "sol-to-rh") "robinhood" else "solana", amount)
            o.put("status", "fulfilled")
        }
    }

    // ---- withdrawals (amount_lamports carries wei on robinhood)

    fun preflight(a: Account, b: JSONObject): JSONObject {
        val chain = b.optString("chain", "solana")
        val rh = chain == "robinhood"
        val unitDec = if (rh) 18 else 9
        val source = b.optString("source")
        val dest = b.optString("destination")
        val amount = b.optLong("amount_lamports", 0)
        val mint = b.optString("mint").ifBlank { null }
        val reasons = JSONArray()
        fun reason(code: String, text: String, severity: String) =
            reasons.put(JSONObject().put("code", code).put("text", text).put("severity", severity))
        if (!source.equals(a.address(chain), ignoreCase = true)) reason("source_not_yours", "The source is not your $chain wallet", "blocked")
        if (!validAddress(dest, chain)) reason("invalid_destination", "The destination is not a valid $chain address", "blocked")
        else if (dest.equals(source, ignoreCase = true)) reason("same_address", "The destination is the source", "blocked")
        if (amount <= 0) reason("invalid_amount", "Nothing to send", "blocked")
        val fee = if (rh) 21_000L * 2_000_000_000L else 5_000L
        val reserve = if (rh) 500_000_000_000_000L else 2_000_000L
        val sourceUnits = BigDecimal.valueOf(a.native(chain)).movePointRight(unitDec).toLong()
        val ataRent = if (mint != null && !rh) 2_039_280L else 0L
        val max = (sourceUnits - fee - reserve - ataRent).coerceAtLeast(0)
        if (mint != null) {
            val t = market.token(mint)
            val held = t?.let { a.tokens[it.mint] } ?: 0.0
            if (t == null || BigDecimal(amount).movePointLeft(t.decimals).toDouble() > held) {
                reason("insufficient_tokens", "You hold less of this token than that", "blocked")
            }
            if (sourceUnits < fee + ataRent) reason("insufficient_balance", "Not enough for the network fee", "blocked")
        } else if (amount > sourceUnits - fee) {
            reason("insufficient_balance", "Not enough to cover the amount and the network fee", "blocked")
        } else if (amount > max) {
            reason("below_gas_reserve", "This leaves less than the gas reserve for armed sells", "warn")
        }
        val armedN = positions.values.filter { it.account === a && it.open && it.chain == chain }
            .sumOf { p -> rulesOf(p).count { it.getString("state") == "armed" } }
        if (armedN > 0) reason("armed_rules", "$armedN armed rule(s) need gas to sell", "info")
        val codes = (0 until reasons.length()).map { reasons.getJSONObject(it) }
        val blocked = codes.any { it.getString("severity") == "blocked" }
        val warn = codes.any { it.getString("severity") == "warn" }
        val canConfirm = !blocked && (!warn || b.optBoolean("acknowledge_below_gas_reserve"))
        return JSONObject().put("ok", !blocked).put("verdict", if (blocked) "blocked" else if (warn) "warn" else "ok")
            .put("can_confirm", canConfirm).put("reasons", reasons)
            .put("max_withdrawable_lamports", max).put("max_withdrawable_sol", BigDecimal(max).movePointLeft(unitDec).toDouble())
            .put("subtractions", JSONObject().put("network_fee", fee).put("gas_reserve", reserve).put("ata_rent", ataRent))
            .put("gas_reserve", JSONObject().put("lamports", reserve))
            .put("source", JSONObject().put("address", a.address(chain)).put("lamports", sourceUnits))
            .put("network_fee_lamports", fee).put("rent_exempt_lamports", if (rh) 0 else 890_880L)
            .put("ata_rent_lamports", ataRent).put("n_armed_rules", armedN).put("chain", chain)
    }

    fun build(a: Account, b: JSONObject, now: Long): JSONObject {
        b.optString("request_id").ifBlank { null }?.let { rid ->
            withdrawals.values.firstOrNull { it.optString("request_id") == rid && it.getString("account") == a.key }
                ?.let { return it.getJSONObject("built") }
        }
        val pf = preflight(a, b)
        if (!pf.getBoolean("can_confirm")) {
            val r = pf.getJSONArray("reasons").let { rs ->
                (0 until rs.length()).map { rs.getJSONObject(it) }.firstOrNull { it.getString("severity") != "info" }
            }
            return JSONObject().put("ok", false).put("error", r?.getString("code") ?: "not_confirmable")
                .put("detail", r?.getString("text") ?: "acknowledge the warning first").put("preflight", pf)
        }
        val chain = b.optString("chain", "solana")
        val id = id()
        val blockhashBytes = sha("SHA-256", "blockhash:", now / 400)
        val blockhash = base58(blockhashBytes)
        val message = "withdraw|$id|${b.optString("source")}|${b.optString("destination")}|${b.optLong("amount_lamports")}|${b.optString("mint")}|$blockhash"
        val w = JSONObject().put("id", id).put("chain", chain).put("status", "built")
            .put("destination", b.optString("destination")).put("amount_lamports", b.optLong("amount_lamports"))
            .put("mint", b.optString("mint").ifBlank { JSONObject.NULL }).put("created_at", iso(now))
            .put("signature", JSONObject.NULL)
        val out = JSONObject().put("ok", true).put("withdrawal", w).put("preflight", pf)
        if (chain == "robinhood") {
            out.put("transaction", JSONObject().put("from", b.optString("source")).put("to", b.optString("destination"))
                .put("value", "0x" + BigInteger.valueOf(b.optLong("amount_lamports")).toString(16))
                .put("gas", "0x5208").put("gasPrice", "0x77359400")
                .put("nonce", "0x" + withdrawals.values.count { it.getString("account") == a.key }.toString(16))
                .put("data", "0x" + hex(message.toByteArray())))
        } else {
            val tx = solanaTransfer(b.optString("source"), b.optString("destination"), b.optLong("amount_lamports"),
                blockhashBytes, message.toByteArray())
            out.put("transaction_base64", Base64.getEncoder().encodeToString(tx))
                .put("recent_blockhash", blockhash).put("lastValidBlockHeight", now / 400 + 150)
        }
        withdrawals[id] = JSONObject().put("account", a.key).put("w", w).put("built", out).put("built_ms", now)
            .put("request_id", b.optString("request_id")).put("fee", pf.getLong("network_fee_lamports"))
        return out
    }

    private fun compactU16(n: Int): ByteArray {
        val out = ArrayList<Byte>()
        var v = n
        do {
            val b = v and 0x7f
            v = v shr 7
            out.add((if (v != 0) b or 0x80 else b).toByte())
        } while (v != 0)
        return out.toByteArray()
    }

    private fun le(v: Long, size: Int) = ByteArray(size) { (v shr (8 * it)).toByte() }

    /** An unsigned legacy Solana transaction: a system transfer from the source and a memo carrying [memo]. */
    private fun solanaTransfer(source: String, dest: String, lamports: Long, blockhash: ByteArray, memo: ByteArray): ByteArray {
        val system = ByteArray(32)
        val memoProgram = base58Decode("MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr")!!
        val keys = listOf(base58Decode(source)!!, base58Decode(dest)!!, system, memoProgram)
        val transfer = le(2, 4) + le(lamports, 8)
        val message = byteArrayOf(1, 0, 2) + compactU16(keys.size) + keys.reduce(ByteArray::plus) + blockhash +
            compactU16(2) +
            byteArrayOf(2) + compactU16(2) + byteArrayOf(0, 1) + compactU16(transfer.size) + transfer +
            byteArrayOf(3) + compactU16(0) + compactU16(memo.size) + memo
        return compactU16(1) + ByteArray(64) + message
    }

    private fun debit(rec: JSONObject) {
        if (rec.optBoolean("debited")) return
        val a = accounts[rec.getString("account")] ?: return
        val w = rec.getJSONObject("w")
        val chain = w.getString("chain")
        val dec = if (chain == "robinhood") 18 else 9
        val mint = w.optString("mint").takeIf { w.has("mint") && !w.isNull("mint") }
        if (mint != null) {
            val t = market.token(mint)
            if (t != null) a.tokens[t.mint] = ((a.tokens[t.mint] ?: 0.0) -
                BigDecimal(w.getLong("amount_lamports")).movePointLeft(t.decimals).toDouble()).coerceAtLeast(0.0)
            a.addNative(chain, -BigDecimal(rec.getLong("fee")).movePointLeft(dec).toDouble())
        } else {
            a.addNative(chain, -BigDecimal(w.getLong("amount_lamports") + rec.getLong("fee")).movePointLeft(dec).toDouble())
            owner(w.getString("destination"))?.addNative(chain, BigDecimal(w.getLong("amount_lamports")).movePointLeft(dec).toDouble())
        }
        rec.put("debited", true)
    }

    /** A relayed transaction: the signature is a hash of its bytes; a built withdrawal inside it is sent. */
    fun sendRaw(bytes: ByteArray, evm: Boolean, now: Long): JSONObject {
        val sig = if (evm) "0x" + hex(sha("SHA-256", bytes)) else base58(sha("SHA-512", bytes))
        val text = String(bytes, Charsets.ISO_8859_1)
        val rec = withdrawals.values.firstOrNull { text.contains("withdraw|" + it.getJSONObject("w").getLong("id") + "|") }
        if (rec != null) {
            if (!evm && now - rec.getLong("built_ms") > 90_000) {
                rec.getJSONObject("w").put("status", "expired")
                return JSONObject().put("ok", false).put("error", "expired_not_sent").put("detail", "the blockhash expired before sending")
            }
            rec.getJSONObject("w").put("status", "pending").put("signature", sig)
            debit(rec)
        }
        return JSONObject().put("ok", true).put("signature", sig)
    }

    fun report(a: Account, b: JSONObject): JSONObject {
        val sig = b.optString("signature").ifBlank { throw HttpError(400, "missing_signature", "signature is required") }
        val rec = (if (b.has("withdrawal_id")) withdrawals[b.optLong("withdrawal_id")]
        else withdrawals.values.firstOrNull { it.getJSONObject("w").optString("signature") == sig })
            ?.takeIf { it.getString("account") == a.key }
            ?: throw HttpError(404, "no_withdrawal", "no withdrawal for that signature")
        debit(rec)
        val w = rec.getJSONObject("w").put("status", "confirmed").put("signature", sig)
        val dest = w.getString("destination")
        if (a.addresses.none { it.getString("address") == dest }) {
            a.addresses.add(JSONObject().put("address", dest).put("chain", w.getString("chain")).put("label", JSONObject.NULL))
        }
        return JSONObject().put("ok", true).put("withdrawal", w)
    }

    fun history(a: Account, limit: Int, before: String?): JSONObject {
        val cut = before?.toLongOrNull()
        val rows = withdrawals.values.filter { it.getString("account") == a.key }.map { it.getJSONObject("w") }
            .filter { cut == null || it.getLong("id") < cut }.sortedByDescending { it.getLong("id") }.take(limit)
        return JSONObject().put("ok", true).put("withdrawals", JSONArray(rows))
    }
}
