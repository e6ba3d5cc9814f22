// Stand-in for the sign-in and wallet service, for runs and tests on this machine; not the real service.
// Server wallets: it creates and holds the keys (secp256k1 for Ethereum, ed25519 for Solana), signs
// what the wallet API's rpc asks for, records sent transactions (nothing reaches a chain), hands out
// the user's authorization key sealed with HPKE, and checks the signature signed requests carry.
package stubs.signin

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONArray
import org.json.JSONObject

class Wallet(val id: String, val ownerId: String, val chainType: String, val index: Int, val createdAt: Long) {
    internal var ethKey: BigInteger? = null
    internal var solKey: Ed25519PrivateKeyParameters? = null
    var address = ""
    val signers = JSONArray()
    internal val nonces = HashMap<Long, BigInteger>()
}

/** What a signed request is checked with: its method, path under api/v1, headers and body. */
class SignedRequest(val method: String, val path: String, val body: JSONObject, val header: (String) -> String?, val origins: List<String>)

class Wallets {
    /** Lifetime of the authorization keys wallets/authenticate hands out. */
    var authorizationKeyTtlMs = 15 * 60_000L

    val wallets = LinkedHashMap<String, Wallet>()
    val transactions = ArrayList<JSONObject>()
    private val authKeys = HashMap<String, MutableList<Pair<ByteArray, Long>>>()

    private fun now() = System.currentTimeMillis()

    private fun bad(code: String, message: String): Nothing = throw SignInError(400, code, message)

    private val evmChains = mapOf(
        "ethereum" to 1L, "arbitrum" to 42161L, "avalanche" to 43114L, "base" to 8453L, "base_sepolia" to 84532L,
        "bsc" to 56L, "linea" to 59144L, "optimism" to 10L, "polygon" to 137L, "sepolia" to 11155111L,
    )

    private fun walletJson(w: Wallet) = JSONObject().put("id", w.id).put("address", w.address).put("chain_type", w.chainType)
        .put("additional_signers", JSONArray(w.signers.toString())).put("owner_id", JSONObject.NULL)
        .put("policy_ids", JSONArray()).put("created_at", w.createdAt)

    fun create(u: User, body: JSONObject): JSONObject {
        val chain = body.optString("chain_type")
        if (chain != "ethereum" && chain != "solana") bad("invalid_data", "chain_type must be ethereum or solana")
        val index = wallets.values.count { it.ownerId == u.id && it.chainType == chain }
        val w = Wallet(randomId(24), u.id, chain, index, now())
        if (chain == "ethereum") {
            val k = Secp256k1.newPrivateKey()
            w.ethKey = k
            w.address = checksumAddress(Secp256k1.address(Secp256k1.publicKey(k)))
        } else {
            val k = Ed25519PrivateKeyParameters(random)
            w.solKey = k
            w.address = base58(k.generatePublicKey().encoded)
        }
        wallets[w.id] = w
        val t = w.createdAt / 1000
        u.accounts.add(Linked("embedded:${w.id}", JSONObject().put("type", "wallet").put("id", w.id).put("address", w.address)
            .put("chain_id", if (chain == "ethereum") "1" else "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp")
            .put("chain_type", chain).put("wallet_client_type", "lanvira").put("connector_type", "embedded")
            .put("recovery_method", "lanvira-v2").put("wallet_index", index).put("imported", false).put("delegated", false)
            .put("verified_at", t).put("first_verified_at", t).put("latest_verified_at", t)))
        return walletJson(w)
    }

    private fun owned(u: User, id: String): Wallet =
        wallets[id]?.takeIf { it.ownerId == u.id } ?: throw SignInError(404, "wallet_not_found", "No wallet $id for this user")

    fun get(u: User, id: String): JSONObject = walletJson(owned(u, id))

    fun update(u: User, id: String, r: SignedRequest): JSONObject {
        val w = owned(u, id)
        checkSignature(u, r)
        val list = r.body.optJSONArray("additional_signers")
        if (list != null) {
            for (i in w.signers.length() - 1 downTo 0) w.signers.remove(i)
            for (i in 0 until list.length()) {
                val s = list.getJSONObject(i)
                val o = JSONObject().put("signer_id", s.getString("signer_id"))
                s.optJSONArray("override_policy_ids")?.let { o.put("override_policy_ids", it) }
                w.signers.put(o)
            }
        }
        return walletJson(w)
    }

    // ---- authorization keys

    fun authenticate(u: User, body: JSONObject, bearer: String?): JSONObject {
        if (body.optString("user_jwt") != bearer) throw SignInError(401, "invalid_auth_token", "user_jwt must be the session's access token")
        if (body.optString("encryption_type") != "HPKE") bad("invalid_data", "encryption_type must be HPKE")
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val expires = now() + authorizationKeyTtlMs
        authKeys.getOrPut(u.id) { ArrayList() }.add(kp.public.encoded to expires)
        val (enc, ct) = runCatching { hpkeSeal(body.getString("recipient_public_key"), kp.private.encoded) }
            .getOrElse { bad("invalid_data", "recipient_public_key is not a P-256 public key") }
        return JSONObject().put("encrypted_authorization_key", JSONObject().put("encapsulated_key", enc).put("ciphertext", ct))
            .put("expires_at", expires)
            .put("wallets", JSONArray(wallets.values.filter { it.ownerId == u.id }.map { JSONObject().put("id", it.id).put("address", it.address) }))
    }

    /** The signature is over the canonical JSON of {version, url, method, headers: {lanvira-app-id}, body}. */
    private fun checkSignature(u: User, r: SignedRequest) {
        val sig = r.header("lanvira-authorization-signature")
            ?: throw SignInError(401, "missing_authorization_signature", "The request must be signed with the user's authorization key")
        val keys = authKeys[u.id].orEmpty().filter { it.second > now() }.map { it.first }
        val headers = JSONObject().put("lanvira-app-id", r.header("lanvira-app-id") ?: "")
        val ok = r.origins.distinct().any { origin ->
            val payload = JSONObject().put("version", 1).put("url", "$origin/api/v1/${r.path}").put("method", r.method)
                .put("headers", headers).put("body", r.body)
            val bytes = canonicalJson(payload).toByteArray()
            keys.any { p256Verify(it, bytes, sig) }
        }
        if (!ok) throw SignInError(401, "invalid_authorization_signature", "The authorization signature does not verify")
    }

    // ---- rpc

    fun rpc(u: User, id: String, r: SignedRequest): JSONObject {
        val w = owned(u, id)
        checkSignature(u, r)
        val method = r.body.optString("method")
        val params = r.body.optJSONObject("params") ?: JSONObject()
        val evm = method in setOf("personal_sign", "secp256k1_sign", "eth_signTypedData_v4", "eth_signTransaction", "eth_sendTransaction")
        val sol = method in setOf("signMessage", "signTransaction", "signAndSendTransaction")
        if (!evm && !sol) bad("invalid_method", "unsupported rpc method $method")
        if (evm != (w.chainType == "ethereum")) bad("invalid_method", "$method does not apply to a ${w.chainType} wallet")
        val data = when (method) {
            "personal_sign" -> {
                val m = params.optString("message")
                val bytes = if (params.optString("encoding") == "hex") hexBytes(m) else m.toByteArray()
                JSONObject().put("signature", ethSignatureHex(Secp256k1.sign(personalMessageHash(bytes), w.ethKey!!))).put("encoding", "hex")
            }
            "secp256k1_sign" -> {
                val hash = hexBytes(params.optString("hash"))
                if (hash.size != 32) bad("invalid_data", "hash must be 32 bytes")
                JSONObject().put("signature", ethSignatureHex(Secp256k1.sign(hash, w.ethKey!!))).put("encoding", "hex")
            }
            "eth_signTypedData_v4" -> {
                val digest = TypedData.digest(params.optJSONObject("typed_data") ?: bad("invalid_data", "typed_data is required"))
                JSONObject().put("signature", ethSignatureHex(Secp256k1.sign(digest, w.ethKey!!))).put("encoding", "hex")
            }
            "eth_signTransaction" -> {
                val tx = params.optJSONObject("transaction") ?: bad("invalid_data", "transaction is required")
                JSONObject().put("signed_transaction", "0x" + signEthTransaction(w, tx, null).first.hex()).put("encoding", "rlp")
            }
            "eth_sendTransaction" -> {
                val tx = params.optJSONObject("transaction") ?: bad("invalid_data", "transaction is required")
                val caip2 = r.body.optString("caip2")
                val fromCaip = caip2.takeIf { it.startsWith("eip155:") }?.removePrefix("eip155:")?.toLongOrNull()
                val (raw, chainId) = signEthTransaction(w, tx, fromCaip)
                w.nonces[chainId] = (w.nonces[chainId] ?: BigInteger.ZERO) + BigInteger.ONE
                val hash = "0x" + keccak(raw).hex()
                record(w, "eip155:$chainId", hash, ethDetails(w, tx, chainId))
                JSONObject().put("hash", hash).put("caip2", "eip155:$chainId")
            }
            "signMessage" -> {
                val msg = b64decode(params.optString("message"))
                JSONObject().put("signature", b64(ed25519Sign(w.solKey!!, msg))).put("encoding", "base64")
            }
            "signTransaction" -> {
                val signed = signSolanaTransaction(w, b64decode(params.optString("transaction")))
                JSONObject().put("signed_transaction", b64(signed)).put("encoding", "base64")
            }
            else -> {
                val signed = signSolanaTransaction(w, b64decode(params.optString("transaction")))
                val caip2 = r.body.optString("caip2").ifEmpty { "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp" }
                val hash = base58(firstSignature(signed))
                record(w, caip2, hash, null)
                JSONObject().put("hash", hash).put("caip2", caip2)
            }
        }
        return JSONObject().put("method", method).put("data", data)
    }

    private fun b64decode(s: String): ByteArray =
        runCatching { Base64.getDecoder().decode(s) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: bad("invalid_data", "expected non-empty base64")

    /** RLP-encodes and signs (EIP-155 legacy, EIP-2930 or EIP-1559); returns the raw transaction and its chain. */
    private fun signEthTransaction(w: Wallet, tx: JSONObject, chainFallback: Long?): Pair<ByteArray, Long> {
        val from = tx.optString("from")
        if (from.isNotEmpty() && !from.equals(w.address, ignoreCase = true)) bad("invalid_data", "from is not this wallet's address")
        val chainId = if (tx.has("chain_id")) tx.getLong("chain_id") else chainFallback ?: 1L
        val gwei = BigInteger.TEN.pow(9)
        val nonce = if (tx.has("nonce")) bigOf(tx.get("nonce")) else w.nonces[chainId] ?: BigInteger.ZERO
        val to = tx.optString("to").let { if (it.isEmpty()) ByteArray(0) else hexBytes(it) }
        val value = bigOf(tx.opt("value"))
        val data = hexBytes(tx.optString("data", "0x"))
        val gasLimit = if (tx.has("gas_limit")) bigOf(tx.get("gas_limit")) else BigInteger.valueOf(if (data.isEmpty()) 21_000 else 200_000)
        val type = if (tx.has("type")) tx.getInt("type") else if (tx.has("gas_price") && !tx.has("max_fee_per_gas")) 0 else 2
        val key = w.ethKey!!
        val c = BigInteger.valueOf(chainId)
        fun rs(sig: ByteArray) = listOf(Rlp.int(BigInteger(1, sig.copyOfRange(0, 32))), Rlp.int(BigInteger(1, sig.copyOfRange(32, 64))))
        val raw = when (type) {
            0 -> {
                val gasPrice = if (tx.has("gas_price")) bigOf(tx.get("gas_price")) else gwei
                val fields = listOf(Rlp.int(nonce), Rlp.int(gasPrice), Rlp.int(gasLimit), Rlp.bytes(to), Rlp.int(value), Rlp.bytes(data))
                val sig = Secp256k1.sign(keccak(Rlp.list(fields + listOf(Rlp.int(c), Rlp.int(BigInteger.ZERO), Rlp.int(BigInteger.ZERO)))), key)
                val v = BigInteger.valueOf(sig[64].toLong()) + c * BigInteger.TWO + BigInteger.valueOf(35)
                Rlp.list(fields + Rlp.int(v) + rs(sig))
            }
            1 -> {
                val gasPrice = if (tx.has("gas_price")) bigOf(tx.get("gas_price")) else gwei
                val fields = listOf(Rlp.int(c), Rlp.int(nonce), Rlp.int(gasPrice), Rlp.int(gasLimit), Rlp.bytes(to), Rlp.int(value),
                    Rlp.bytes(data), Rlp.list(emptyList()))
                val sig = Secp256k1.sign(keccak(byteArrayOf(1) + Rlp.list(fields)), key)
                byteArrayOf(1) + Rlp.list(fields + Rlp.int(BigInteger.valueOf(sig[64].toLong())) + rs(sig))
            }
            2 -> {
                val maxFee = if (tx.has("max_fee_per_gas")) bigOf(tx.get("max_fee_per_gas")) else gwei * BigInteger.TWO
                val tip = if (tx.has("max_priority_fee_per_gas")) bigOf(tx.get("max_priority_fee_per_gas")) else gwei
                val fields = listOf(Rlp.int(c), Rlp.int(nonce), Rlp.int(tip), Rlp.int(maxFee), Rlp.int(gasLimit), Rlp.bytes(to),
                    Rlp.int(value), Rlp.bytes(data), Rlp.list(emptyList()))
                val sig = Secp256k1.sign(keccak(byteArrayOf(2) + Rlp.list(fields)), key)
                byteArrayOf(2) + Rlp.list(fields + Rlp.int(BigInteger.valueOf(sig[64].toLong())) + rs(sig))
            }
            else -> bad("invalid_data", "unsupported transaction type $type")
        }
        return raw to chainId
    }

    private fun readCompactU16(b: ByteArray, at: Int): Pair<Int, Int> {
        var v = 0
        var i = 0
        while (true) {
            val x = b[at + i].toInt() and 0xff
            v = v or ((x and 0x7f) shl (7 * i))
            i++
            if (x and 0x80 == 0) return v to i
        }
    }

    /** Puts this wallet's ed25519 signature over the message into its slot of a serialized transaction. */
    private fun signSolanaTransaction(w: Wallet, tx: ByteArray): ByteArray = try {
        val (nSig, l) = readCompactU16(tx, 0)
        val msgStart = l + 64 * nSig
        val msg = tx.copyOfRange(msgStart, tx.size)
        var j = if (msg[0].toInt() and 0x80 != 0) 1 else 0
        val required = msg[j].toInt() and 0xff
        j += 3
        val (nKeys, kl) = readCompactU16(msg, j)
        j += kl
        val pub = w.solKey!!.generatePublicKey().encoded
        val idx = (0 until minOf(required, nKeys)).firstOrNull { msg.copyOfRange(j + 32 * it, j + 32 * it + 32).contentEquals(pub) }
        if (idx == null || idx >= nSig) bad("invalid_transaction", "the wallet is not a signer of this transaction")
        val out = tx.copyOf()
        ed25519Sign(w.solKey!!, msg).copyInto(out, l + 64 * idx)
        out
    } catch (e: IndexOutOfBoundsException) {
        bad("invalid_transaction", "the transaction could not be read")
    }

    private fun firstSignature(tx: ByteArray): ByteArray {
        val (_, l) = readCompactU16(tx, 0)
        return tx.copyOfRange(l, l + 64)
    }

    // ---- transactions

    private fun chainName(caip2: String): String =
        if (caip2.startsWith("solana:")) "solana"
        else evmChains.entries.firstOrNull { "eip155:${it.value}" == caip2 }?.key ?: caip2

    private fun ethDetails(w: Wallet, tx: JSONObject, chainId: Long): JSONObject? {
        if (hexBytes(tx.optString("data", "0x")).isNotEmpty() || tx.optString("to").isEmpty()) return null
        val value = bigOf(tx.opt("value"))
        return JSONObject().put("type", "transfer_sent").put("sender", w.address).put("recipient", tx.getString("to"))
            .put("chain", chainName("eip155:$chainId")).put("asset", "eth").put("raw_value", value.toString())
            .put("raw_value_decimals", 18).put("display_values", JSONObject().put("eth", java.math.BigDecimal(value, 18).stripTrailingZeros().toPlainString()))
    }

    private fun record(w: Wallet, caip2: String, hash: String, details: JSONObject?) {
        transactions.add(JSONObject().put("caip2", caip2).put("transaction_hash", hash).put("status", "broadcasted")
            .put("created_at", now()).put("sponsored", false).put("lanvira_transaction_id", randomId(24)).put("wallet_id", w.id)
            .put("details", details ?: JSONObject.NULL))
    }

    fun transactions(u: User, id: String, q: Map<String, List<String>>): JSONObject {
        val w = owned(u, id)
        val chain = q["chain"]?.firstOrNull() ?: bad("invalid_data", "chain is required")
        val assets = q["asset"].orEmpty()
        val txHash = q["tx_hash"]?.firstOrNull()
        val list = transactions.filter { t ->
            val caip2 = t.getString("caip2")
            t.getString("wallet_id") == w.id &&
                (chain == chainName(caip2) || (chain == "solana" && caip2.startsWith("solana:"))) &&
                (txHash == null || t.getString("transaction_hash").equals(txHash, ignoreCase = true)) &&
                (assets.isEmpty() || t.optJSONObject("details")?.optString("asset") in assets)
        }.reversed()
        val start = q["cursor"]?.firstOrNull()?.toIntOrNull() ?: 0
        val limit = q["limit"]?.firstOrNull()?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val page = list.drop(start).take(limit)
        val next = if (start + limit < list.size) (start + limit).toString() else null
        return JSONObject().put("transactions", JSONArray(page)).put("next_cursor", next ?: JSONObject.NULL)
    }
}
