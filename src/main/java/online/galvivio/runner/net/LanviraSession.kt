package online.galvivio.runner.net

import android.content.Context
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import org.json.JSONObject

/**
 * The app's bridge to the Lanvira SDK: native sign-in, the access token [ButterApi] sends,
 * the embedded wallets, and the one-tap grant (the server's signer added to the wallets).
 *
 * Settings (system properties): `runner.lanvira.appId`, `runner.lanvira.appClientId` and
 * `runner.lanvira.signerId` (the server's signer the grant adds). Without app id and client id
 * the SDK is not created and every sign-in fails.
 */
object LanviraSession {
    private const val REDIRECT_SCHEME = "galvivio"
    private val appId = System.getProperty("runner.lanvira.appId", "").trim()
    private val appClientId = System.getProperty("runner.lanvira.appClientId", "").trim()
    private val signerId = System.getProperty("runner.lanvira.signerId", "").trim()

    val isConfigured: Boolean get() = appId.isNotBlank() && appClientId.isNotBlank()

    @Volatile private var sdk: Lanvira? = null

    /** Last access token read from the SDK; [ButterApi] sends it as the Bearer header. */
    @Volatile var token: String? = null
        private set

    data class Snapshot(val userId: String)

    fun init(ctx: Context) {
        if (isConfigured && sdk == null) {
            sdk = Lanvira.init(ctx.applicationContext, LanviraConfig(appId, appClientId, LanviraLogLevel.NONE))
        }
    }

    private fun lanvira(): Lanvira =
        sdk ?: error("Lanvira is not configured — set runner.lanvira.appId and runner.lanvira.appClientId")

    private suspend fun snapshot(u: LanviraUser): Snapshot {
        token = u.getAccessToken().getOrNull()
        return Snapshot(u.id)
    }

    suspend fun sendEmailCode(email: String): Result<Unit> =
        runCatching { lanvira().email.sendCode(email.trim()).getOrThrow() }

    suspend fun loginEmail(email: String, code: String): Result<Snapshot> =
        runCatching { snapshot(lanvira().email.loginWithCode(code.trim(), email.trim()).getOrThrow()) }

    suspend fun loginOAuth(provider: OAuthProvider): Result<Snapshot> =
        runCatching { snapshot(lanvira().oAuth.login(provider, REDIRECT_SCHEME).getOrThrow()) }

    /** The persisted session, or null when nobody is signed in natively. */
    suspend fun restore(): Snapshot? = sdk?.getUser()?.let { snapshot(it) }

    /** Current access token (the SDK refreshes one close to expiry); [force] refreshes first. */
    suspend fun freshToken(force: Boolean): String? {
        val u = sdk?.getUser()
        if (force) u?.refresh()
        token = u?.getAccessToken()?.getOrNull()
        return token
    }

    suspend fun ensureFreshOnForeground() {
        freshToken(false)
    }

    suspend fun solanaWallet(): EmbeddedSolanaWallet? = sdk?.getUser()?.embeddedSolanaWallets?.firstOrNull()

    suspend fun ethereumWallet(): EmbeddedEthereumWallet? = sdk?.getUser()?.embeddedEthereumWallets?.firstOrNull()

    /** The grant needs a native session; without one it has to be signed in for first. */
    suspend fun needsBrowserArm(): Boolean = sdk?.getUser() == null

    /** Armed when the server lists [chain] among the chains it can act on. */
    fun isArmed(chain: String): Boolean {
        val chains = ButterApi.getJson("/api/v1/risk/protected_chains").optJSONArray("chains") ?: return false
        return (0 until chains.length()).any { chains.optString(it).equals(chain, ignoreCase = true) }
    }

    /** Adds the server's signer to the Solana wallet. */
    suspend fun grantSessionSigner(): Result<Unit> = runCatching {
        if (needsBrowserArm()) error("NEED_BROWSER_ARM")
        val w = solanaWallet() ?: error("NOT_ARMED: no solana wallet")
        w.addSigners(listOf(SignerInput(signerId))).getOrThrow()
    }

    /** Adds the server's signer to the Ethereum wallet that holds the Robinhood stash. */
    suspend fun grantRobinhoodDelegation(): Result<Unit> = runCatching {
        if (needsBrowserArm()) error("NEED_BROWSER_ARM")
        val w = ethereumWallet() ?: error("NO_RH_WALLET: no ethereum wallet")
        val rh = BailExec.robinhoodAddress()
        if (rh != null && !rh.equals(w.address, ignoreCase = true)) error("RH wallet mismatch: ${w.address.take(8)}… vs ${rh.take(8)}…")
        w.addSigners(listOf(SignerInput(signerId))).getOrThrow()
    }

    fun claimHandle(handle: String): Result<Unit> = runCatching {
        ButterApi.postJson("/api/v1/rat/claim", JSONObject().put("handle", handle.trim()))
        Unit
    }
}
