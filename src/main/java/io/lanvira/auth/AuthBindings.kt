package io.lanvira.auth

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalInternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthManager
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.jwt.RealDecodeJwt
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.MfaPasskeys
import io.lanvira.auth.mfa.MfaPasskeysEnrollment
import io.lanvira.auth.mfa.MfaPasskeysVerification
import io.lanvira.auth.mfa.MfaSms
import io.lanvira.auth.mfa.MfaSmsEnrollment
import io.lanvira.auth.mfa.MfaSmsVerification
import io.lanvira.auth.mfa.MfaTotp
import io.lanvira.auth.mfa.MfaTotpEnrollment
import io.lanvira.auth.mfa.MfaTotpVerification
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.RealLanviraUserMfa
import io.lanvira.auth.mfa.RealMfaManager
import io.lanvira.auth.mfa.RealMfaPasskeys
import io.lanvira.auth.mfa.RealMfaPasskeysEnrollment
import io.lanvira.auth.mfa.RealMfaPasskeysVerification
import io.lanvira.auth.mfa.RealMfaSms
import io.lanvira.auth.mfa.RealMfaSmsEnrollment
import io.lanvira.auth.mfa.RealMfaSmsVerification
import io.lanvira.auth.mfa.RealMfaTotp
import io.lanvira.auth.mfa.RealMfaTotpEnrollment
import io.lanvira.auth.mfa.RealMfaTotpVerification
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.auth.sms.RealLoginWithSms
import me.tatarka.inject.annotations.Provides
import java.io.File

/**
 * Auth DI contract: binds each Real implementation to its interface and exposes the entry points
 * the SDK reads.
 */
internal interface AuthBindings {
    /**
     * One DataStore may be open per file, so the holder must be created once per component.
     */
    @Provides
    fun providePreferencesDataStore(context: Context): AuthSessionDataStoreHolder =
        AuthSessionDataStoreHolder(
            PreferenceDataStoreFactory.create {
                File(context.filesDir, "datastore/lanvira_auth_session.preferences_pb")
            },
        )

    @Provides
    fun authStateRepository(real: RealInternalAuthStateRepository): InternalAuthStateRepository = real

    @Provides
    fun internalAuthStateRepository(real: RealInternalAuthStateRepository): InternalInternalAuthStateRepository = real

    @Provides
    fun authRefreshService(real: RealAuthRefreshService): AuthRefreshService = real

    @Provides
    fun RealLoginWithOAuth.bind(): LoginWithOAuth = this

    @Provides
    fun RealMfaManager.bind(): MfaManager = this

    @Provides
    fun RealPasskeyMfaRepository.bind(): PasskeyMfaRepository = this

    @Provides
    fun RealMfaPasskeys.bind(): MfaPasskeys = this

    @Provides
    fun RealMfaPasskeysEnrollment.bind(): MfaPasskeysEnrollment = this

    @Provides
    fun RealMfaPasskeysVerification.bind(): MfaPasskeysVerification = this

    @Provides
    fun RealSmsMfaRepository.bind(): SmsMfaRepository = this

    @Provides
    fun RealMfaSms.bind(): MfaSms = this

    @Provides
    fun RealMfaSmsEnrollment.bind(): MfaSmsEnrollment = this

    @Provides
    fun RealMfaSmsVerification.bind(): MfaSmsVerification = this

    @Provides
    fun RealTotpMfaRepository.bind(): TotpMfaRepository = this

    @Provides
    fun RealMfaTotp.bind(): MfaTotp = this

    @Provides
    fun RealMfaTotpEnrollment.bind(): MfaTotpEnrollment = this

    @Provides
    fun RealMfaTotpVerification.bind(): MfaTotpVerification = this

    @Provides
    fun RealLanviraMfa.bind(): LanviraMfa = this

    @Provides
    fun RealLanviraUserMfa.bind(): LanviraUserMfa = this

    @Provides
    fun RealMfaTokenRepository.bind(): MfaTokenRepository = this

    @Provides
    fun RealInternalAuthManager.bind(): InternalAuthManager = this

    @Provides
    fun RealAuthSessionDataStore.bind(): AuthSessionDataStore = this

    @Provides
    fun RealLoginWithPasskey.bind(): LoginWithPasskey = this

    @Provides
    fun RealAuthSessionResponseDeserializer.bind(): AuthSessionResponseDeserializer = this

    @Provides
    fun RealAuthRepository.bind(): AuthRepository = this

    @Provides
    fun RealLoginWithCustomAuth.bind(): LoginWithCustomAuth = this

    @Provides
    fun RealLanviraUser.bind(): LanviraUser = this

    @Provides
    fun RealLanviraAuth.bind(): LanviraAuth = this

    @Provides
    fun RealDecodeJwt.bind(): DecodeJwt = this

    @Provides
    fun RealInternalAuthSessionSerializer.bind(): InternalAuthSessionSerializer = this

    @Provides
    fun RealLoginWithEmail.bind(): LoginWithEmail = this

    @Provides
    fun RealLoginWithSms.bind(): LoginWithSms = this

    @Provides
    fun RealLoginWithSiwe.bind(): LoginWithSiwe = this

    @Provides
    fun RealLoginWithSiws.bind(): LoginWithSiws = this

    @Provides
    fun RealMapRawAuthSessionResponseToAuthSessionResponse.bind(): MapRawAuthSessionResponseToAuthSessionResponse = this

    val lanviraAuth: LanviraAuth

    val lanviraMfa: LanviraMfa

    val internalAuthManager: InternalAuthManager

    val mfaManager: MfaManager
}
