// Stand-in for the sign-in and wallet service, for runs and tests on this machine; not the real service.
// The cryptography it needs: secp256k1 with keccak (Ethereum), RLP, typed data (EIP-712), ed25519 and
// base58 (Solana), TOTP (RFC 6238), HS256 tokens, HPKE sealing and the canonical JSON that signed
// wallet requests are signed over.
package stubs.signin

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.math.ec.FixedPointCombMultiplier
import org.json.JSONArray
import org.json.JSONObject

internal val random = SecureRandom()

internal fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

internal fun randomId(n: Int): String {
    val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })
}

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

internal fun hexBytes(s: String): ByteArray {
    val h = s.removePrefix("0x").removePrefix("0X")
    if (h.length % 2 != 0 || !h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
        throw SignInError(400, "invalid_data", "not hex: $s")
    }
    return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

internal fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

internal fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

internal fun keccak(b: ByteArray): ByteArray {
    val d = KeccakDigest(256)
    d.update(b, 0, b.size)
    return ByteArray(32).also { d.doFinal(it, 0) }
}

/** Unsigned big-endian bytes of [v], left-padded to [size]. */
internal fun pad(v: BigInteger, size: Int = 32): ByteArray {
    val b = v.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
    if (b.size > size) throw SignInError(400, "invalid_data", "value too large")
    return ByteArray(size - b.size) + b
}

/** Parses a JSON quantity: a number, a decimal string or a 0x hex string. */
internal fun bigOf(v: Any?): BigInteger = when (v) {
    null, JSONObject.NULL -> BigInteger.ZERO
    is BigInteger -> v
    is Number -> BigInteger(v.toString().substringBefore('.'))
    is Boolean -> if (v) BigInteger.ONE else BigInteger.ZERO
    else -> v.toString().let { s ->
        when {
            s.isEmpty() || s == "0x" -> BigInteger.ZERO
            s.startsWith("0x") || s.startsWith("0X") -> BigInteger(s.substring(2), 16)
            else -> BigInteger(s)
        }
    }
}

// ---- secp256k1

internal object Secp256k1 {
    private val x9 = CustomNamedCurves.getByName("secp256k1")
    private val domain = ECDomainParameters(x9.curve, x9.g, x9.n, x9.h)
    private val halfN = x9.n.shiftRight(1)

    fun newPrivateKey(): BigInteger {
        while (true) {
            val k = BigInteger(1, randomBytes(32))
            if (k.signum() > 0 && k < x9.n) return k
        }
    }

    /** Uncompressed public key, 65 bytes starting with 0x04. */
    fun publicKey(priv: BigInteger): ByteArray = FixedPointCombMultiplier().multiply(domain.g, priv).normalize().getEncoded(false)

    /** The 20-byte address of an uncompressed public key. */
    fun address(pub: ByteArray): ByteArray = keccak(pub.copyOfRange(1, 65)).copyOfRange(12, 32)

    /** Signs a 32-byte hash; returns r (32) + s (32, low-s) + recovery id (0 or 1). */
    fun sign(hash: ByteArray, priv: BigInteger): ByteArray {
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(priv, domain))
        val rs = signer.generateSignature(hash)
        val r = rs[0]
        val s = if (rs[1] > halfN) x9.n - rs[1] else rs[1]
        val pub = publicKey(priv)
        val rec = (0..3).first { recover(hash, r, s, it)?.contentEquals(pub) == true }
        return pad(r) + pad(s) + rec.toByte()
    }

    /** The public key that made (r, s) over [hash] with recovery id [recId], or null. */
    fun recover(hash: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ByteArray? {
        val n = domain.n
        val x = r + BigInteger.valueOf(recId / 2L) * n
        if (x >= x9.curve.field.characteristic) return null
        val rPoint = runCatching {
            x9.curve.decodePoint(byteArrayOf(if (recId and 1 == 1) 3 else 2) + pad(x))
        }.getOrNull() ?: return null
        if (!rPoint.multiply(n).isInfinity) return null
        val e = BigInteger(1, hash)
        val rInv = r.modInverse(n)
        val q = ECAlgorithms.sumOfTwoMultiplies(domain.g, e.negate().mod(n) * rInv % n, rPoint, rInv * s % n).normalize()
        if (q.isInfinity) return null
        return q.getEncoded(false)
    }

    /** The address that signed [hash] with a 65-byte r+s+v signature (v 0/1 or 27/28), or null. */
    fun recoverAddress(hash: ByteArray, sig: ByteArray): ByteArray? {
        if (sig.size != 65) return null
        val v = sig[64].toInt() and 0xff
        val rec = if (v >= 27) v - 27 else v
        if (rec !in 0..3) return null
        val pub = recover(hash, BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64)), rec) ?: return null
        return address(pub)
    }
}

/** EIP-55 mixed-case form of a 20-byte address. */
internal fun checksumAddress(addr: ByteArray): String {
    val hex = addr.hex()
    val h = keccak(hex.toByteArray()).hex()
    return "0x" + hex.mapIndexed { i, c -> if (c in 'a'..'f' && h[i].digitToInt(16) >= 8) c.uppercaseChar() else c }.joinToString("")
}

/** The hash personal_sign signs: keccak("\u0019Ethereum Signed Message:\n" + length + message). */
internal fun personalMessageHash(msg: ByteArray): ByteArray =
    keccak("\u0019Ethereum Signed Message:\n${msg.size}".toByteArray() + msg)

/** 0x-hex of r + s + v with v as 27/28. */
internal fun ethSignatureHex(sig: ByteArray): String =
    "0x" + (sig.copyOfRange(0, 64) + (27 + sig[64]).toByte()).hex()

// ---- RLP

internal object Rlp {
    fun bytes(b: ByteArray): ByteArray =
        if (b.size == 1 && (b[0].toInt() and 0xff) < 0x80) b else length(b.size, 0x80) + b

    fun int(v: BigInteger): ByteArray = bytes(if (v.signum() == 0) ByteArray(0) else pad(v, (v.bitLength() + 7) / 8))

    fun list(items: List<ByteArray>): ByteArray {
        val body = items.fold(ByteArray(0)) { a, b -> a + b }
        return length(body.size, 0xc0) + body
    }

    private fun length(n: Int, offset: Int): ByteArray =
        if (n < 56) {
            byteArrayOf((offset + n).toByte())
        } else {
            val l = pad(BigInteger.valueOf(n.toLong()), (BigInteger.valueOf(n.toLong()).bitLength() + 7) / 8)
            byteArrayOf((offset + 55 + l.size).toByte()) + l
        }
}

// ---- typed data (EIP-712)

internal class TypedData(private val types: JSONObject) {
    private class Field(val name: String, val type: String)

    private fun fields(type: String): List<Field> {
        val a = types.optJSONArray(type) ?: throw SignInError(400, "invalid_data", "unknown type $type")
        return (0 until a.length()).map { a.getJSONObject(it).let { f -> Field(f.getString("name"), f.getString("type")) } }
    }

    private fun base(type: String) = type.substringBefore('[')

    private fun deps(type: String, found: MutableSet<String>) {
        if (type in found || !types.has(type)) return
        found.add(type)
        for (f in fields(type)) deps(base(f.type), found)
    }

    private fun encodeType(type: String): String {
        val found = LinkedHashSet<String>()
        deps(type, found)
        found.remove(type)
        return (listOf(type) + found.sorted()).joinToString("") { t ->
            "$t(" + fields(t).joinToString(",") { "${it.type} ${it.name}" } + ")"
        }
    }

    fun hashStruct(type: String, data: JSONObject): ByteArray {
        var enc = keccak(encodeType(type).toByteArray())
        for (f in fields(type)) enc += encodeValue(f.type, data.opt(f.name))
        return keccak(enc)
    }

    private fun encodeValue(type: String, v: Any?): ByteArray {
        val missing = v == null || v == JSONObject.NULL
        return when {
            type.endsWith("]") -> {
                val items = v as? JSONArray ?: JSONArray()
                val inner = type.substringBeforeLast('[')
                keccak((0 until items.length()).fold(ByteArray(0)) { acc, i -> acc + encodeValue(inner, items.get(i)) })
            }
            types.has(type) -> if (missing) ByteArray(32) else hashStruct(type, v as JSONObject)
            missing -> ByteArray(32)
            type == "string" -> keccak(v.toString().toByteArray())
            type == "bytes" -> keccak(hexBytes(v.toString()))
            type == "bool" -> pad(if (v == true || v.toString() == "true") BigInteger.ONE else BigInteger.ZERO)
            type == "address" -> pad(bigOf(v.toString()))
            type.startsWith("bytes") -> hexBytes(v.toString()).let { it + ByteArray(32 - it.size) }
            type.startsWith("uint") -> pad(bigOf(v))
            type.startsWith("int") -> pad(bigOf(v).let { if (it.signum() < 0) it + BigInteger.ONE.shiftLeft(256) else it })
            else -> throw SignInError(400, "invalid_data", "unsupported type $type")
        }
    }

    companion object {
        /** The digest eth_signTypedData_v4 signs. */
        fun digest(typed: JSONObject): ByteArray {
            val types = JSONObject(typed.getJSONObject("types").toString())
            val domain = typed.optJSONObject("domain") ?: JSONObject()
            if (!types.has("EIP712Domain")) {
                val known = listOf("name" to "string", "version" to "string", "chainId" to "uint256",
                    "verifyingContract" to "address", "salt" to "bytes32")
                types.put("EIP712Domain", JSONArray(known.filter { domain.has(it.first) }.map {
                    JSONObject().put("name", it.first).put("type", it.second)
                }))
            }
            val td = TypedData(types)
            val primary = typed.optString("primary_type", typed.optString("primaryType"))
            var enc = byteArrayOf(0x19, 0x01) + td.hashStruct("EIP712Domain", domain)
            if (primary != "EIP712Domain") enc += td.hashStruct(primary, typed.optJSONObject("message") ?: JSONObject())
            return keccak(enc)
        }
    }
}

// ---- Solana: ed25519 and base58

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

internal fun base58(b: ByteArray): String {
    var n = BigInteger(1, b)
    val sb = StringBuilder()
    val radix = BigInteger.valueOf(58)
    while (n.signum() > 0) {
        val qr = n.divideAndRemainder(radix)
        sb.append(B58[qr[1].toInt()])
        n = qr[0]
    }
    for (x in b) if (x == 0.toByte()) sb.append('1') else break
    return sb.reverse().toString()
}

internal fun base58Decode(s: String): ByteArray? {
    var n = BigInteger.ZERO
    for (c in s) {
        val d = B58.indexOf(c)
        if (d < 0) return null
        n = n * BigInteger.valueOf(58) + BigInteger.valueOf(d.toLong())
    }
    val body = if (n.signum() == 0) ByteArray(0) else pad(n, (n.bitLength() + 7) / 8)
    return ByteArray(s.takeWhile { it == '1' }.length) + body
}

internal fun ed25519Sign(priv: Ed25519PrivateKeyParameters, msg: ByteArray): ByteArray =
    Ed25519Signer().run {
        init(true, priv)
        update(msg, 0, msg.size)
        generateSignature()
    }

internal fun ed25519Verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean =
    pub.size == 32 && sig.size == 64 && Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(pub, 0))
        update(msg, 0, msg.size)
        verifySignature(sig)
    }

// ---- TOTP (RFC 6238: HMAC-SHA1, 30 s, 6 digits) and base32

private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

internal fun base32(b: ByteArray): String {
    val sb = StringBuilder()
    var buf = 0
    var bits = 0
    for (x in b) {
        buf = (buf shl 8) or (x.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            sb.append(B32[(buf shr (bits - 5)) and 31])
            bits -= 5
        }
    }
    if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 31])
    return sb.toString()
}

internal fun totp(secret: ByteArray, step: Long): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(secret, "HmacSHA1"))
    val h = mac.doFinal(ByteArray(8) { (step shr (56 - 8 * it)).toByte() })
    val o = h[h.size - 1].toInt() and 0x0f
    val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return (bin % 1_000_000).toString().padStart(6, '0')
}

/** True when [code] is the TOTP of [secret] for the current 30 s step or one next to it. */
internal fun totpMatches(secret: ByteArray, code: String, nowMs: Long): Boolean {
    val step = nowMs / 1000 / 30
    return (-1L..1L).any { totp(secret, step + it) == code.trim() }
}

// ---- HS256 tokens

internal class Hs256(private val secret: ByteArray) {
    private fun mac(b: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256"))
        doFinal(b)
    }

    fun sign(claims: JSONObject): String {
        val head = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64url(claims.toString().toByteArray())
        return "$head.$body." + b64url(mac("$head.$body".toByteArray()))
    }

    /** The claims of a token this signer made, or null. Expiry is the caller's to check. */
    fun verify(token: String): JSONObject? {
        val p = token.split('.')
        if (p.size != 3) return null
        if (!MessageDigest.isEqual(b64url(mac("${p[0]}.${p[1]}".toByteArray())).toByteArray(), p[2].toByteArray())) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(p[1]))) }.getOrNull()
    }
}

/** The claims of any JWT, signature unchecked; null when it is not one. */
internal fun jwtClaims(token: String): JSONObject? {
    val p = token.split('.')
    if (p.size != 3) return null
    return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(p[1]))) }.getOrNull()
}

// ---- HPKE, as the SDK's HpkeDecryptor opens it: base mode, DHKEM(P-256), HKDF-SHA256, ChaCha20-Poly1305

/** Seals [plaintext] to the Base64 recipient key; returns (encapsulated key, ciphertext), both Base64. */
internal fun hpkeSeal(recipientPublicKeyB64: String, plaintext: ByteArray): Pair<String, String> {
    val hpke = HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
    val pk = hpke.deserializePublicKey(Base64.getDecoder().decode(recipientPublicKeyB64))
    val out = hpke.seal(pk, ByteArray(0), ByteArray(0), plaintext, null, null, null)
    return b64(out[1]) to b64(out[0])
}

/** Checks a Base64 DER ECDSA P-256/SHA-256 signature with an X.509-encoded public key. */
internal fun p256Verify(publicKeyX509: ByteArray, msg: ByteArray, sigB64: String): Boolean = runCatching {
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKeyX509))
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update(msg)
        verify(Base64.getDecoder().decode(sigB64))
    }
}.getOrDefault(false)

// ---- canonical JSON: keys sorted, no whitespace, strings escaped as the SDK's JSON writer does

internal fun canonicalJson(v: Any?): String = StringBuilder().also { writeCanonical(it, v) }.toString()

private fun writeCanonical(sb: StringBuilder, v: Any?) {
    when (v) {
        null, JSONObject.NULL -> sb.append("null")
        is JSONObject -> {
            sb.append('{')
            v.keySet().sorted().forEachIndexed { i, k ->
                if (i > 0) sb.append(',')
                quote(sb, k)
                sb.append(':')
                writeCanonical(sb, v.get(k))
            }
            sb.append('}')
        }
        is JSONArray -> {
            sb.append('[')
            for (i in 0 until v.length()) {
                if (i > 0) sb.append(',')
                writeCanonical(sb, v.get(i))
            }
            sb.append(']')
        }
        is Map<*, *> -> writeCanonical(sb, JSONObject(v))
        is Boolean -> sb.append(v)
        is Number -> sb.append(JSONObject.numberToString(v))
        else -> quote(sb, v.toString())
    }
}

private fun quote(sb: StringBuilder, s: String) {
    sb.append('"')
    for (c in s) {
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c == '\b' -> sb.append("\\b")
            c == '\u000c' -> sb.append("\\f")
            c < ' ' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
    }
    sb.append('"')
}
