package testing

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LoginWithCustomAuthConfig
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import online.galvivio.runner.net.LanviraSession
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECAlgorithms
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Starts the SDK against the sign-in stand-in and, as an app does, waits until it has ruled out a prior session. */
fun newLanvira(customAuth: LoginWithCustomAuthConfig? = null, mfa: MfaConfig? = null): Lanvira {
    StandIns.use()
    return Lanvira.init(
        RuntimeEnvironment.getApplication(),
        LanviraConfig("app-1", "client-1", LanviraLogLevel.NONE, customAuthConfig = customAuth, mfaConfig = mfa),
    ).also { awaitMain { it.awaitReady() } }
}

private var serial = 0

/** A name no other test uses in this run of the stand-in. */
fun unique(prefix: String): String = "$prefix${System.currentTimeMillis() % 100_000_000}${serial++}"

/** GET on the sign-in stand-in, with an optional Bearer token; the answer as JSON. */
fun stub(path: String, bearer: String? = null): JSONObject {
    val c = URL(StandIns.signIn + path).openConnection() as HttpURLConnection
    bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return JSONObject(stream.bufferedReader().readText()).put("status", c.responseCode)
}

fun lastCode(to: String): String = stub("/stub/last_code?to=" + URLEncoder.encode(to, "UTF-8")).getString("code")

/** Signs in by email code with a fresh address. */
fun signIn(lanvira: Lanvira): LanviraUser {
    val email = unique("u") + "@example.test"
    awaitMain { lanvira.email.sendCode(email).getOrThrow() }
    return awaitMain { lanvira.email.loginWithCode(lastCode(email), email) }.getOrThrow()
}

/** Signs a new user in to the app by email code, with an embedded Solana wallet when [wallet]; the address. */
fun signInToApp(prefix: String, wallet: Boolean = false): String {
    val email = unique(prefix) + "@example.test"
    awaitMain { LanviraSession.sendEmailCode(email).getOrThrow() }
    awaitMain { LanviraSession.loginEmail(email, lastCode(email)).getOrThrow() }
    val sdk = LanviraSession::class.java.getDeclaredField("sdk").apply { isAccessible = true }.get(LanviraSession) as Lanvira
    if (wallet) awaitMain { sdk.getUser()!!.createSolanaWallet() }.getOrThrow()
    return email
}

// ---- what an external wallet does: secp256k1 with keccak (Ethereum), base58 (Solana)

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun hexBytes(s: String): ByteArray = s.removePrefix("0x").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun keccak(b: ByteArray): ByteArray = ByteArray(32).also { KeccakDigest(256).run { update(b, 0, b.size); doFinal(it, 0) } }

fun personalHash(msg: ByteArray): ByteArray = keccak("\u0019Ethereum Signed Message:\n${msg.size}".toByteArray() + msg)

object Eth {
    private val x9 = CustomNamedCurves.getByName("secp256k1")
    private val domain = ECDomainParameters(x9.curve, x9.g, x9.n, x9.h)

    fun address(priv: BigInteger): String = addressOf(x9.g.multiply(priv).normalize().getEncoded(false))

    private fun addressOf(pub: ByteArray) = "0x" + keccak(pub.copyOfRange(1, 65)).copyOfRange(12, 32).hex()

    private fun pad(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /** r + s + v (27/28), as a wallet's personal_sign answers. */
    fun sign(hash: ByteArray, priv: BigInteger): ByteArray {
        val rs = ECDSASigner(HMacDSAKCalculator(SHA256Digest())).apply { init(true, ECPrivateKeyParameters(priv, domain)) }
            .generateSignature(hash)
        val s = if (rs[1] > x9.n.shiftRight(1)) x9.n - rs[1] else rs[1]
        val sig = pad(rs[0]) + pad(s)
        val v = (27..28).first { recover(hash, sig + it.toByte()) == address(priv) }
        return sig + v.toByte()
    }

    /** The address that made a 65-byte signature over [hash]. */
    fun recover(hash: ByteArray, sig: ByteArray): String? {
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        val rec = (sig[64].toInt() and 0xff) - 27
        val point = runCatching { x9.curve.decodePoint(byteArrayOf((2 + (rec and 1)).toByte()) + pad(r)) }.getOrNull() ?: return null
        val rInv = r.modInverse(x9.n)
        val e = BigInteger(1, hash).negate().mod(x9.n)
        val q = ECAlgorithms.sumOfTwoMultiplies(x9.g, e * rInv % x9.n, point, s * rInv % x9.n).normalize()
        return addressOf(q.getEncoded(false))
    }
}

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

fun base58(b: ByteArray): String {
    var n = BigInteger(1, b)
    val sb = StringBuilder()
    while (n.signum() > 0) n.divideAndRemainder(BigInteger.valueOf(58)).let { sb.append(B58[it[1].toInt()]); n = it[0] }
    return "1".repeat(b.takeWhile { it == 0.toByte() }.size) + sb.reverse()
}

fun base58Decode(s: String): ByteArray {
    val n = s.fold(BigInteger.ZERO) { acc, c -> acc * BigInteger.valueOf(58) + BigInteger.valueOf(B58.indexOf(c).toLong()) }
    val body = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
    return ByteArray(s.takeWhile { it == '1' }.length) + body
}

fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
