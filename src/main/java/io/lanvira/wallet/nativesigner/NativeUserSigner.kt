/*
 * Signs a message for the user by passing it to the repository's sign call, together with the
 * session that lanviraAuth.ensureAuthenticated supplies, inside mfaManager.withMfaHandling.
 */
package io.lanvira.wallet.nativesigner

import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.webview.UserSigner
import me.tatarka.inject.annotations.Inject

@Inject
internal class NativeUserSigner(
    private val userSignerRepository: UserSignerRepository,
    private val lanviraAuth: LanviraAuth,
    private val mfaManager: MfaManager,
    private val lanviraLogger: LanviraLogger,
) : UserSigner {

    override suspend fun signature(message: ByteArray): Result<String> {
        return lanviraAuth.ensureAuthenticated { session: InternalAuthSession ->
            mfaManager.withMfaHandling {
                userSignerRepository.sign(session, message)
            }
        }
    }
}
