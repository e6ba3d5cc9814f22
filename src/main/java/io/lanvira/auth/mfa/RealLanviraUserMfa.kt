package io.lanvira.auth.mfa

import me.tatarka.inject.annotations.Inject

@Inject
class RealLanviraUserMfa(
    override val sms: MfaSms,
    override val totp: MfaTotp,
    override val passkeys: MfaPasskeys,
) : LanviraUserMfa
