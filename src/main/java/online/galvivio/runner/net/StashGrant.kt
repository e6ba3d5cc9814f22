package online.galvivio.runner.net

import io.lanvira.auth.oAuth.OAuthProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GRANT: signs in with Google if a browser arm is needed, grants the session signer
 * on the Solana wallet, then the Robinhood delegation.
 */
object StashGrant {

    data class Outcome(val armed: Boolean, val note: String?, val error: String?)

    suspend fun run(
        nativeReady: Boolean,
        onNativeLogin: (LanviraSession.Snapshot) -> Unit,
    ): Outcome {
        /**
         * Each LanviraSession call runs on IO except the OAuth login, which runs on Main.
         */
        val needBrowser = withContext(Dispatchers.IO) { LanviraSession.needsBrowserArm() }
        if (needBrowser) {
            if (!nativeReady) {
                return Outcome(false, null, "GRANT needs a native Lanvira App Client — set LANVIRA_APP_CLIENT_ID")
            }
            val loginRes = withContext(Dispatchers.Main.immediate) {
                LanviraSession.loginOAuth(OAuthProvider.Google)
            }
            // onFailure is inline, so this return leaves run() entirely.
            loginRes.onFailure { e ->
                return Outcome(false, null, "GRANT needs Google or email in the app — ${e.message?.take(80) ?: "sign-in failed"}")
            }
            // Cannot throw here; a failure has already returned.
            onNativeLogin(loginRes.getOrThrow())
        }

        val rSigner = withContext(Dispatchers.IO) { LanviraSession.grantSessionSigner() }
        rSigner.onFailure { e ->
            val err = e.message?.trim().orEmpty().ifBlank { e.toString() }
            val note = when {
                // "duplicate" is matched in any case; NOT_ARMED and NEED_BROWSER_ARM only in upper
                // case.
                err.lowercase().contains("duplicate") -> "Signer already on the wallet — tap GRANT again"
                err.contains("NOT_ARMED") || err.contains("NEED_BROWSER_ARM") ->
                    "Sign in with Google or email in the app, then tap GRANT again"
                else -> err.take(160)
            }
            return Outcome(false, null, note)
        }

        // A failed Robinhood delegation still counts as armed; only the note differs.
        val rBot = withContext(Dispatchers.IO) { LanviraSession.grantRobinhoodDelegation() }
        /**
         * Both branches report armed = true and a null error.
         */
        return rBot.fold(
            onSuccess = { Outcome(true, "GRANT OK · SOL + RH", null) },
            onFailure = { e ->
                val m = e.message?.trim().orEmpty()
                val note = when {
                    m.lowercase().contains("no ethereum wallet") || m.contains("NO_RH") ->
                        "GRANT OK · SOL (RH arms after your first move through the tunnel)"
                    else -> "GRANT OK · SOL · RH pending: ${m.take(80)}"
                }
                Outcome(true, note, null)
            },
        )
    }
}
