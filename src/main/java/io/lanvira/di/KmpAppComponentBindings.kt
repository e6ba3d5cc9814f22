/*
 * Gathers the bindings of the network, logging, auth, encryption, embedded wallet, analytics,
 * client analytics, app config and breadcrumb modules into one interface for a kotlin-inject
 * component. Every override except createLoggerPlugin carries @Provides so the component can use
 * it, and each forwards to the inherited module behaviour, either through super or by handing back
 * its receiver. Providers marked @KmpAppScope run once and their result is cached for the life of
 * the component that carries that scope, while the others run again on each request. Where one
 * interface type has two providers, @Named keeps them apart.
 */
package io.lanvira.di

import android.content.Context

import io.ktor.client.plugins.api.ClientPlugin
import io.lanvira.analytics.AnalyticsBindings
import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.AnalyticsRepository
import io.lanvira.analytics.ClientAnalyticsBindings
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.appconfig.AppConfigBindings
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.auth.AuthBindings
import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.RealAuthRefreshService
import io.lanvira.auth.RealLanviraAuth
import io.lanvira.auth.RealLanviraUser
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
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.LanviraUserMfa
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
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.RealLanviraUserMfa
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
import io.lanvira.breadcrumbs.BreadcrumbBindings
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.RealBreadcrumbEmitter
import io.lanvira.encryption.DataEncryptor
import io.lanvira.encryption.EncryptionBindings
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LoggingBindings
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.KtorProvider
import io.lanvira.network.NetworkBindings
import io.lanvira.network.LanviraEnvironment
import io.lanvira.wallet.EmbeddedWalletBindings
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.EmbeddedWalletRepository
import io.lanvira.wallet.RealEmbeddedWalletManager
import io.lanvira.wallet.RealEmbeddedWalletRepository
import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.creation.RealWalletApiWalletCreator
import io.lanvira.wallet.creation.RealWalletCreatorFactory
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletProvider
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWalletFactory
import io.lanvira.wallet.ethereum.RealEmbeddedEthereumWalletProvider
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.HpkeDecryptor
import io.lanvira.wallet.nativesigner.NativeUserSigner
import io.lanvira.wallet.nativesigner.RealHpkeDecryptor
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.RealUserSignerRepository
import io.lanvira.wallet.nativesigner.RealWalletAuthenticateApi
import io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreHolder
import io.lanvira.wallet.nativesigner.UserSignerKeyStore
import io.lanvira.wallet.nativesigner.UserSignerRepository
import io.lanvira.wallet.nativesigner.WalletAuthenticateApi
import io.lanvira.wallet.rpc.RealWalletApiRpcExecutor
import io.lanvira.wallet.rpc.RealWalletRpcExecutorFactory
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.signer.RealWalletSignerService
import io.lanvira.wallet.signer.WalletSignerService
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.solana.EmbeddedSolanaWalletProvider
import io.lanvira.wallet.solana.RealEmbeddedSolanaWallet
import io.lanvira.wallet.solana.RealEmbeddedSolanaWalletFactory
import io.lanvira.wallet.solana.RealEmbeddedSolanaWalletProvider
import io.lanvira.wallet.solana.RealSolanaRpcClient
import io.lanvira.wallet.solana.RealSolanaTransactionHelper
import io.lanvira.wallet.solana.SolanaRpcClient
import io.lanvira.wallet.solana.SolanaTransactionHelper
import io.lanvira.wallet.transactions.RealWalletTransactionService
import io.lanvira.wallet.transactions.WalletTransactionService
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.walletApi.RealWalletApiRepository
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.UserSigner
import io.lanvira.wallet.webview.WebViewWalletConnector

import me.tatarka.inject.annotations.Provides

/**
 * Re-declares the module bindings so that their providers can be annotated for this
 * component, e.g. scoped with [KmpAppScope]. Kotlin cannot call a supertype's member extension,
 * so each bind override returns its receiver itself, as the module's own binding does.
 */
internal interface KmpAppComponentBindings :
    NetworkBindings,
    AuthBindings,
    LoggingBindings,
    EmbeddedWalletBindings,
    EncryptionBindings,
    AnalyticsBindings,
    ClientAnalyticsBindings,
    AppConfigBindings,
    BreadcrumbBindings {

    // *** NETWORK ***

    @KmpAppScope
    @Provides
    override fun provideKtorProvider(
        lanviraEnvironment: LanviraEnvironment,
        logger: LanviraLogger,
        lanviraAppId: String,
        lanviraAppClientId: String,
        appBundleIdentifier: String,
    ): KtorProvider = super.provideKtorProvider(
        lanviraEnvironment,
        logger,
        lanviraAppId,
        lanviraAppClientId,
        appBundleIdentifier,
    )

    override fun createLoggerPlugin(logger: LanviraLogger): ClientPlugin<Unit> =
        super.createLoggerPlugin(logger)

    // *** LOGGING ***

    @Provides
    override fun RealLanviraLogger.bind(): LanviraLogger = this

    // *** AUTH ***

    @KmpAppScope
    @Provides
    override fun providePreferencesDataStore(context: Context): AuthSessionDataStoreHolder =
        super.providePreferencesDataStore(context)

    /**
     * This provider and the next both receive a RealInternalAuthStateRepository and expose it as a
     * different interface. Neither is scoped, so the two interfaces share one object only if
     * RealInternalAuthStateRepository is scoped itself; otherwise each request builds a fresh
     * instance, and state held in one is not seen through the other.
     */
    @Provides
    override fun authStateRepository(
        real: RealInternalAuthStateRepository,
    ): InternalAuthStateRepository = super.authStateRepository(real)

    /**
     * Forwards to the module's default for the internal-facing interface; keep its scoping in step
     * with the provider above so both interfaces keep resolving the same way.
     */
    @Provides
    override fun internalAuthStateRepository(
        real: RealInternalAuthStateRepository,
    ): InternalInternalAuthStateRepository = super.internalAuthStateRepository(real)

    /**
     * Unscoped: each request for LoginWithOAuth gets whatever the injector builds for
     * RealLoginWithOAuth, which is a new object unless that class declares a scope of its own.
     */
    @Provides
    override fun RealLoginWithOAuth.bind(): LoginWithOAuth = this

    @Provides
    override fun RealMfaManager.bind(): MfaManager = this

    /**
     * The passkey, SMS and TOTP bindings that follow come in matching groups of a repository, a
     * facade, an enrollment and a verification type, each bound unscoped to its Real counterpart.
     */
    @Provides
    override fun RealPasskeyMfaRepository.bind(): PasskeyMfaRepository = this

    @Provides
    override fun RealMfaPasskeys.bind(): MfaPasskeys = this

    @Provides
    override fun RealMfaPasskeysEnrollment.bind(): MfaPasskeysEnrollment = this

    @Provides
    override fun RealMfaPasskeysVerification.bind(): MfaPasskeysVerification =
        this

    @Provides
    override fun RealSmsMfaRepository.bind(): SmsMfaRepository = this

    @Provides
    override fun RealMfaSms.bind(): MfaSms = this

    @Provides
    override fun RealMfaSmsEnrollment.bind(): MfaSmsEnrollment = this

    @Provides
    override fun RealMfaSmsVerification.bind(): MfaSmsVerification = this

    @Provides
    override fun RealTotpMfaRepository.bind(): TotpMfaRepository = this

    @Provides
    override fun RealMfaTotp.bind(): MfaTotp = this

    @Provides
    override fun RealMfaTotpEnrollment.bind(): MfaTotpEnrollment = this

    @Provides
    override fun RealMfaTotpVerification.bind(): MfaTotpVerification = this

    /**
     * LanviraMfa and LanviraUserMfa are bound to two different Real classes, so they never resolve
     * to the same object.
     */
    @Provides
    override fun RealLanviraMfa.bind(): LanviraMfa = this

    @Provides
    override fun RealLanviraUserMfa.bind(): LanviraUserMfa = this

    /**
     * Scoped, so one RealMfaTokenRepository is built per component and every MfaTokenRepository
     * consumer receives it. Code that injects RealMfaTokenRepository directly bypasses this cache
     * and can get a separate instance, so depend on the interface where shared state matters.
     */
    @KmpAppScope
    @Provides
    override fun RealMfaTokenRepository.bind(): MfaTokenRepository = this

    /**
     * Cached per component as well, so all InternalAuthManager users share one manager; without
     * the scope each consumer would get its own instance.
     */
    @KmpAppScope
    @Provides
    override fun RealInternalAuthManager.bind(): InternalAuthManager = this

    /**
     * Takes the Real type as a parameter rather than as a receiver, so it calls the module's
     * default instead of returning this; being unscoped, it runs again on every request.
     */
    @Provides
    override fun authRefreshService(real: RealAuthRefreshService): AuthRefreshService =
        super.authRefreshService(real)

    /**
     * Scoped like the session store holder from providePreferencesDataStore, so a component holds
     * exactly one AuthSessionDataStore and every consumer shares it.
     */
    @KmpAppScope
    @Provides
    override fun RealAuthSessionDataStore.bind(): AuthSessionDataStore = this

    @Provides
    override fun RealLoginWithPasskey.bind(): LoginWithPasskey =
        this

    /**
     * The deserializer, the internal session serializer and the raw-to-response mapper further
     * down are all bound unscoped.
     */
    @Provides
    override fun RealAuthSessionResponseDeserializer.bind(): AuthSessionResponseDeserializer =
        this

    @Provides
    override fun RealAuthRepository.bind(): AuthRepository = this

    @Provides
    override fun RealLoginWithCustomAuth.bind(): LoginWithCustomAuth =
        this

    @Provides
    override fun RealLanviraUser.bind(): LanviraUser = this

    @Provides
    override fun RealLanviraAuth.bind(): LanviraAuth = this

    @Provides
    override fun RealDecodeJwt.bind(): DecodeJwt = this

    @Provides
    override fun RealInternalAuthSessionSerializer.bind(): InternalAuthSessionSerializer =
        this

    @Provides
    override fun RealLoginWithEmail.bind(): LoginWithEmail = this

    @Provides
    override fun RealLoginWithSms.bind(): LoginWithSms = this

    @Provides
    override fun RealLoginWithSiwe.bind(): LoginWithSiwe = this

    @Provides
    override fun RealLoginWithSiws.bind(): LoginWithSiws = this

    @Provides
    override fun RealMapRawAuthSessionResponseToAuthSessionResponse.bind():
        MapRawAuthSessionResponseToAuthSessionResponse =
        this

    // *** ENCRYPTION ***

    @Provides
    override fun TinkDataEncryptor.bind(): DataEncryptor = this

    // *** EMBEDDED WALLET ***

    @KmpAppScope
    @Provides
    override fun provideUserSignerKeyDataStore(context: Context): UserSignerKeyDataStoreHolder =
        super.provideUserSignerKeyDataStore(context)

    /**
     * In the wallet section only this manager, the repository below, the user signer key data
     * store holder and the webview connector are scoped; the creators, factories, executors and
     * signers are built per request.
     */
    @KmpAppScope
    @Provides
    override fun RealEmbeddedWalletManager.bind(): EmbeddedWalletManager = this

    @KmpAppScope
    @Provides
    override fun RealEmbeddedWalletRepository.bind(): EmbeddedWalletRepository =
        this

    @Named("WalletApiWalletCreator")
    @Provides
    override fun RealWalletApiWalletCreator.bind(): WalletCreator =
        this

    /**
     * Its name must differ from the API-backed creator above, and a mismatched string at an
     * injection site fails to resolve to this binding.
     */
    @Named("WebViewWalletCreator")
    @Provides
    override fun RealWebViewWalletCreator.bind(): WalletCreator =
        this

    @Provides
    override fun RealWalletCreatorFactory.bind(): WalletCreatorFactory =
        this

    /**
     * Has its own name because a second bind() with the same receiver and no parameters would
     * clash with the UserSignerRepository binding further down, as Kotlin cannot overload on
     * return type alone.
     */
    @Provides
    override fun RealUserSignerRepository.bindKeyManager(): UserSignerKeyManager =
        this

    /**
     * Ethereum and Solana each get a wallet, a factory and a provider binding, all unscoped, so
     * each request builds what the injector makes for the matching Real class.
     */
    @Provides
    override fun RealEmbeddedEthereumWallet.bind(): EmbeddedEthereumWallet =
        this

    @Provides
    override fun RealEmbeddedEthereumWalletFactory.bind(): EmbeddedEthereumWalletFactory =
        this

    @Provides
    override fun RealEmbeddedEthereumWalletProvider.bind(): EmbeddedEthereumWalletProvider =
        this

    @Provides
    override fun RealWalletMigration.bind(): WalletMigration =
        this

    @Provides
    override fun RealHpkeDecryptor.bind(): HpkeDecryptor =
        this

    @Provides
    override fun RealUserSignerKeyStore.bind(): UserSignerKeyStore =
        this

    /**
     * Second binding for RealUserSignerRepository; with neither binding scoped,
     * UserSignerRepository and UserSignerKeyManager are built separately per request unless the
     * class itself is scoped.
     */
    @Provides
    override fun RealUserSignerRepository.bind(): UserSignerRepository =
        this

    @Provides
    override fun RealWalletAuthenticateApi.bind(): WalletAuthenticateApi =
        this

    /**
     * Both RPC executors share the WalletRpcExecutor type and are told apart only by these names,
     * which are separate from the creator names and must match the strings used where an executor
     * is injected.
     */
    @Named("RealWalletApiRPCExecutor")
    @Provides
    override fun RealWalletApiRpcExecutor.bind(): WalletRpcExecutor =
        this

    @Named("RealWebViewWalletRPCExecutor")
    @Provides
    override fun RealWebViewWalletRpcExecutor.bind(): WalletRpcExecutor =
        this

    @Provides
    override fun RealWalletRpcExecutorFactory.bind(): WalletRpcExecutorFactory =
        this

    @Provides
    override fun RealWalletSignerService.bind(): WalletSignerService =
        this

    @Provides
    override fun RealEmbeddedSolanaWallet.bind(): EmbeddedSolanaWallet =
        this

    @Provides
    override fun RealEmbeddedSolanaWalletFactory.bind(): EmbeddedSolanaWalletFactory =
        this

    @Provides
    override fun RealEmbeddedSolanaWalletProvider.bind(): EmbeddedSolanaWalletProvider =
        this

    /**
     * Unscoped, so each consumer requesting SolanaRpcClient gets its own client unless
     * RealSolanaRpcClient is scoped itself.
     */
    @Provides
    override fun RealSolanaRpcClient.bind(): SolanaRpcClient =
        this

    @Provides
    override fun RealSolanaTransactionHelper.bind(): SolanaTransactionHelper =
        this

    @Provides
    override fun RealWalletTransactionService.bind(): WalletTransactionService =
        this

    @Provides
    override fun RealJsonCanonicalizer.bind(): JsonCanonicalizer =
        this

    @Provides
    override fun RealWalletApiRepository.bind(): WalletApiRepository =
        this

    /**
     * UserSigner comes from the webview package but is fulfilled here by NativeUserSigner from the
     * native signer package, so anyone requesting UserSigner gets the native implementation.
     */
    @Provides
    override fun NativeUserSigner.bind(): UserSigner =
        this

    /**
     * Scoped, so every consumer of WebViewWalletConnector works with the same connector for the
     * lifetime of the component.
     */
    @KmpAppScope
    @Provides
    override fun RealWebViewWalletConnector.bind(): WebViewWalletConnector =
        this

    // *** ANALYTICS ***

    @KmpAppScope
    @Provides
    override fun RealAnalyticsManager.bind(): AnalyticsManager = this

    /**
     * Unlike the scoped AnalyticsManager above, the repository is unscoped, so each request yields
     * what the injector builds for RealAnalyticsRepository.
     */
    @Provides
    override fun RealAnalyticsRepository.bind(): AnalyticsRepository = this

    // *** CLIENT ANALYTICS ***

    @KmpAppScope
    @Provides
    override fun provideClientAnalyticsIdDataStore(
        context: Context,
    ): ClientAnalyticsIdDataStoreHolder =
        super.provideClientAnalyticsIdDataStore(context)

    /**
     * Scoped together with the client analytics id holder above, giving one repository per
     * component.
     */
    @KmpAppScope
    @Provides
    override fun RealClientAnalyticsIdRepository.bind(): ClientAnalyticsIdRepository =
        this

    /**
     * Each ClientAnalyticsIdDataStore request yields what the injector builds for
     * RealClientAnalyticsIdDataStore, which is a new object unless that class is scoped, even
     * though the repository above is cached.
     */
    @Provides
    override fun RealClientAnalyticsIdDataStore.bind(): ClientAnalyticsIdDataStore =
        this

    // *** APP CONFIG ***

    @KmpAppScope
    @Provides
    override fun RealAppConfigRepository.bind(): AppConfigRepository = this

    // *** BREADCRUMBS ***

    @Provides
    override fun RealBreadcrumbEmitter.bind(): BreadcrumbEmitter = this
}
