package io.lanvira.auth.mfa

import me.tatarka.inject.annotations.Inject

@Inject
class RealLanviraMfa(
    private val mfaManager: MfaManager,
) : LanviraMfa {
    override fun resumeBlockedActions(mfaError: Throwable?) {
        mfaManager.resumeBlockedActions(mfaError)
    }

    override fun setConfig(config: MfaConfig?) {
        mfaManager.setConfig(config)
    }
}
