/*
 * Assembles the SDK's object graph from the values the host passes in. create forwards them
 * unchanged to InjectKmpAppComponent, whose getters construct each Real implementation and expose
 * it through bind(). Reading a getter builds its dependencies depth first, so one read of
 * lanviraAuth builds every login flow, several repository chains and their loggers. Objects shared
 * across calls, such as the auth and MFA managers, stores, connector and wallet manager, come from
 * _scoped; everything else is rebuilt on each read, so anything it holds stays with the one
 * consumer that read it.
 */
package io.lanvira.di

import android.content.Context

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.webview.WebViewHandler

import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.AnalyticsRepository
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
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
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.RealBreadcrumbEmitter
import io.lanvira.encryption.DataEncryptor
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.KtorProvider
import io.lanvira.network.KtorWrapper
import io.lanvira.wallet.EmbeddedWalletDetails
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

import kotlin.reflect.KClass

import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

/**
 * Lets callers write KmpAppComponent::class.create(...). Each argument is passed by name and
 * unchanged, so a new input must be added in three places: here, in InjectKmpAppComponent's
 * constructor and in KmpAppComponent.
 */
@Suppress("LongParameterList")
internal fun KClass<KmpAppComponent>.create(
    context: Context,
    lanviraAppId: String,
    lanviraAppClientId: String,
    lanviraLogLevel: LanviraLogLevel,
    appBundleIdentifier: String,
    webViewHandler: WebViewHandler,
    passkeyHandler: PasskeyHandler,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
    networkStateManager: NetworkStateManager,
    pkceHelper: PKCEHelper,
    oAuthHandler: OAuthHandler,
    mfaConfig: MfaConfig?,
    disableAutomaticMigration: Boolean,
    breadcrumbHandler: LanviraBreadcrumbHandler?,
): KmpAppComponent = InjectKmpAppComponent(
    context = context,
    lanviraAppId = lanviraAppId,
    lanviraAppClientId = lanviraAppClientId,
    lanviraLogLevel = lanviraLogLevel,
    appBundleIdentifier = appBundleIdentifier,
    webViewHandler = webViewHandler,
    passkeyHandler = passkeyHandler,
    lanviraEnvironment = lanviraEnvironment,
    lanviraInternalSettings = lanviraInternalSettings,
    networkStateManager = networkStateManager,
    pkceHelper = pkceHelper,
    oAuthHandler = oAuthHandler,
    mfaConfig = mfaConfig,
    disableAutomaticMigration = disableAutomaticMigration,
    breadcrumbHandler = breadcrumbHandler,
)

/**
 * Written by hand in the form kotlin-inject generates, as no code generator runs in this build.
 * Each binding is built from the providers of [KmpAppComponentBindings] and the @Inject
 * constructors. Bindings scoped to [KmpAppScope] (by their provider or their class) are created
 * once per component and kept in [_scoped]; all others are built anew on every access. Lazy and
 * function dependencies are resolved only when used, which is what breaks the cycles among the
 * auth, MFA and wallet classes.
 *
 * kotlin-inject keys bindings by type, so the three String inputs would collide; here each
 * consumer gets the one its parameter names: appId and lanviraAppId take [lanviraAppId], and only
 * the Ktor provider takes [lanviraAppClientId] and [appBundleIdentifier].
 */
@Suppress("LongParameterList", "LargeClass")
internal class InjectKmpAppComponent(
    context: Context,
    lanviraAppId: String,
    lanviraAppClientId: String,
    lanviraLogLevel: LanviraLogLevel,
    appBundleIdentifier: String,
    webViewHandler: WebViewHandler,
    passkeyHandler: PasskeyHandler,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
    networkStateManager: NetworkStateManager,
    pkceHelper: PKCEHelper,
    oAuthHandler: OAuthHandler,
    mfaConfig: MfaConfig?,
    disableAutomaticMigration: Boolean,
    breadcrumbHandler: LanviraBreadcrumbHandler?,
) : KmpAppComponent(
    context = context,
    lanviraAppId = lanviraAppId,
    lanviraAppClientId = lanviraAppClientId,
    lanviraLogLevel = lanviraLogLevel,
    appBundleIdentifier = appBundleIdentifier,
    webViewHandler = webViewHandler,
    passkeyHandler = passkeyHandler,
    lanviraEnvironment = lanviraEnvironment,
    lanviraInternalSettings = lanviraInternalSettings,
    networkStateManager = networkStateManager,
    pkceHelper = pkceHelper,
    oAuthHandler = oAuthHandler,
    mfaConfig = mfaConfig,
    disableAutomaticMigration = disableAutomaticMigration,
    breadcrumbHandler = breadcrumbHandler,
), ScopedComponent {
    // Holds scoped instances for this component's lifetime, keyed by the strings passed to get. A
    // block runs only when its key has no stored value. Each scoped binding needs its own key,
    // since two getters sharing a key would share one stored object.
    override val _scoped: LazyMap = LazyMap()

    // *** ENTRY POINTS ***

    override val lanviraAuth: LanviraAuth
        get() = RealLanviraAuth(
            internalAuthStateRepository = internalAuthStateRepositoryBinding,
            internalAuthManager = internalAuthManager,
            clientAnalyticsIdRepository = clientAnalyticsIdRepository,
            lanviraLogger = lanviraLogger,
            mfaTokenRepository = mfaTokenRepository,
            sms = loginWithSms,
            email = loginWithEmail,
            customAuth = loginWithCustomAuth,
            siwe = loginWithSiwe,
            siws = loginWithSiws,
            oAuth = loginWithOAuth,
            passkey = loginWithPasskey,
            userSignerKeyManager = userSignerKeyManager,
        ).bind()

    // A new RealLanviraMfa is built on each read, but each one wraps the one scoped
    // RealMfaManager, so all of them act on the same manager.
    override val lanviraMfa: LanviraMfa
        get() = RealLanviraMfa(mfaManager = mfaManager).bind()

    // Scoped: every login flow, every MFA class and every read of lanviraAuth receive this one
    // manager.
    override val internalAuthManager: InternalAuthManager
        get() = _scoped.get("io.lanvira.auth.internal.InternalAuthManager") {
            // lanviraUserCreator passes the manager being built to lanviraUser instead of reading
            // the getter again. The lambda body runs only when the manager invokes it, so the
            // user's wallet and MFA graph is built at that point rather than during this scoped
            // construction. The other arguments are read now, once, and kept for the manager's
            // lifetime.
            RealInternalAuthManager(
                authRepository = authRepository,
                authStateRepository = internalInternalAuthStateRepository,
                lanviraLogger = lanviraLogger,
                decodeJwt = decodeJwt,
                authRefreshService = authRefreshService,
                networkStateManager = networkStateManager,
                disableAutomaticMigration = disableAutomaticMigration,
                walletMigration = walletMigration,
                breadcrumbEmitter = breadcrumbEmitter,
                lanviraUserCreator = { internalAuthManager -> lanviraUser(internalAuthManager) },
            ).bind()
        }

    // realMfaManager is scoped, so every read returns a binding over the same RealMfaManager even
    // though bind() runs each time.
    override val mfaManager: MfaManager
        get() = realMfaManager.bind()

    // Scoped: every KtorWrapper and every RealLanviraAuth receive this same instance.
    override val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
        get() = _scoped.get("io.lanvira.analytics.ClientAnalyticsIdRepository") {
            // The data store built here is kept only inside this cached repository. It sits on the
            // scoped holder further down.
            RealClientAnalyticsIdRepository(clientAnalyticsIdDataStore = clientAnalyticsIdDataStore).bind()
        }

    // Scoped. Its repository and logger are the ones built on the first read and are kept from
    // then on.
    override val analyticsManager: AnalyticsManager
        get() = _scoped.get("io.lanvira.analytics.AnalyticsManager") {
            RealAnalyticsManager(analyticsRepository = analyticsRepository, lanviraLogger = lanviraLogger).bind()
        }

    // Not scoped: each consumer gets its own emitter. All of them point at the same
    // breadcrumbHandler, which may be null.
    override val breadcrumbEmitter: BreadcrumbEmitter
        get() = RealBreadcrumbEmitter(handler = breadcrumbHandler, lanviraLogger = lanviraLogger).bind()

    // *** NETWORK ***

    private val ktorProvider: KtorProvider
        get() = _scoped.get("io.lanvira.network.KtorProvider") {
            // Runs only on the first read. Every KtorWrapper afterwards reuses the provider built
            // here with this environment and these ids.
            provideKtorProvider(
                lanviraEnvironment = lanviraEnvironment,
                logger = lanviraLogger,
                lanviraAppId = lanviraAppId,
                lanviraAppClientId = lanviraAppClientId,
                appBundleIdentifier = appBundleIdentifier,
            )
        }

    // Built anew for each repository that reads it. There is no bind() because KtorWrapper is a
    // concrete class. All wrappers share the scoped KtorProvider and ClientAnalyticsIdRepository.
    private val ktorWrapper: KtorWrapper
        get() = KtorWrapper(
            lanviraInternalSettings = lanviraInternalSettings,
            ktorProvider = ktorProvider,
            clientAnalyticsIdRepository = clientAnalyticsIdRepository,
            networkStateManager = networkStateManager,
        )

    // *** LOGGING ***

    private val lanviraLogger: LanviraLogger
        get() = RealLanviraLogger(level = lanviraLogLevel, appId = lanviraAppId).bind()

    // *** AUTH ***

    private val authSessionDataStoreHolder: AuthSessionDataStoreHolder
        get() = _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStoreHolder") {
            // Scoped, so the persisted auth session is opened through one holder per component.
            providePreferencesDataStore(context = context)
        }

    // Scoped, and the only reader of the holder. RealInternalAuthStateRepository reaches the
    // session store only through this instance.
    private val authSessionDataStore: AuthSessionDataStore
        get() = _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStore") {
            RealAuthSessionDataStore(dataStoreHolder = authSessionDataStoreHolder).bind()
        }

    // The class is scoped, so both interfaces below reach the one instance.
    private val realInternalAuthStateRepository: RealInternalAuthStateRepository
        get() = _scoped.get("io.lanvira.auth.internal.RealInternalAuthStateRepository") {
            // No bind() here: the concrete repository is kept so that the two getters below can
            // each adapt it to a different interface.
            RealInternalAuthStateRepository(
                authSessionDataStore = authSessionDataStore,
                internalAuthSessionSerializer = internalAuthSessionSerializer,
            )
        }

    // authStateRepository comes from the bindings. It runs on every read, but always over the
    // cached repository, so lanviraAuth, the wallet manager, the connector and the migration all
    // see the same repository.
    private val internalAuthStateRepositoryBinding: InternalAuthStateRepository
        get() = authStateRepository(real = realInternalAuthStateRepository)

    // This view is handed only to RealInternalAuthManager.
    private val internalInternalAuthStateRepository: InternalInternalAuthStateRepository
        get() = internalAuthStateRepository(real = realInternalAuthStateRepository)

    // Built anew on each read. Only the scoped auth state repository keeps the instance it first
    // received.
    private val internalAuthSessionSerializer: InternalAuthSessionSerializer
        get() = RealInternalAuthSessionSerializer().bind()

    // Both deserializer steps are rebuilt for every RealAuthRepository, and each gets its own
    // logger.
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer
        get() = RealAuthSessionResponseDeserializer(lanviraLogger = lanviraLogger).bind()

    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse
        get() = RealMapRawAuthSessionResponseToAuthSessionResponse(logger = lanviraLogger).bind()

    // Unscoped: each login flow and the refresh service get a separate RealAuthRepository, each
    // with its own KtorWrapper and deserializers. The scoped InternalAuthManager keeps the one
    // built when it was created.
    private val authRepository: AuthRepository
        get() = RealAuthRepository(
            ktorWrapper = ktorWrapper,
            lanviraLogger = lanviraLogger,
            authSessionResponseDeserializer = authSessionResponseDeserializer,
            mapRawAuthSessionResponseToAuthSessionResponse = mapRawAuthSessionResponseToAuthSessionResponse,
        ).bind()

    // RealAuthRefreshService is scoped on its own, though its provider is not.
    private val authRefreshService: AuthRefreshService
        get() = authRefreshService(
            real = _scoped.get("io.lanvira.auth.RealAuthRefreshService") {
                // Runs on the first read only, so its authRepository and logger are fixed at that
                // moment. authRefreshService(real = ...) then wraps that same instance on every
                // read.
                RealAuthRefreshService(authRepository = authRepository, lanviraLogger = lanviraLogger)
            },
        )

    // A new instance on each read. Only InternalAuthManager reads it, and because the manager is
    // scoped it keeps the first one.
    private val decodeJwt: DecodeJwt
        get() = RealDecodeJwt().bind()

    // A function rather than a getter because the manager is passed in, and each call builds a new
    // user. The three lazies defer MFA, the native signer and the canonicalizer until the user
    // first touches them; after that each lazy keeps its value. userSigner in turn reads
    // lanviraAuth and mfaManager.
    private fun lanviraUser(internalAuthManager: InternalAuthManager): LanviraUser =
        RealLanviraUser(
            internalAuthManager = internalAuthManager,
            embeddedEthereumWalletFactory = embeddedEthereumWalletFactory,
            embeddedSolanaWalletFactory = embeddedSolanaWalletFactory,
            embeddedWalletManager = embeddedWalletManager,
            walletMigration = walletMigration,
            lanviraLogger = lanviraLogger,
            lazyMfa = lazy { lanviraUserMfa },
            lazyUserSigner = lazy { userSigner },
            lazyJsonCanonicalizer = lazy { jsonCanonicalizer },
        ).bind()

    // This and the other login flows are rebuilt on each read of lanviraAuth, but all of them act
    // through the scoped internalAuthManager.
    private val loginWithSms: LoginWithSms
        get() = RealLoginWithSms(
            authRepository = authRepository,
            internalAuthManager = internalAuthManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Same wiring as the SMS flow: its own RealAuthRepository and the shared manager.
    private val loginWithEmail: LoginWithEmail
        get() = RealLoginWithEmail(
            authRepository = authRepository,
            internalAuthManager = internalAuthManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Needs only the manager; no repository or logger is wired in.
    private val loginWithCustomAuth: LoginWithCustomAuth
        get() = RealLoginWithCustomAuth(internalAuthManager = internalAuthManager).bind()

    // The SIWE and SIWS flows have identical wiring and differ only in the Real class built.
    private val loginWithSiwe: LoginWithSiwe
        get() = RealLoginWithSiwe(
            authRepository = authRepository,
            internalAuthManager = internalAuthManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    private val loginWithSiws: LoginWithSiws
        get() = RealLoginWithSiws(
            authRepository = authRepository,
            internalAuthManager = internalAuthManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Also receives the host's OAuthHandler and PKCEHelper exactly as they were given to create.
    private val loginWithOAuth: LoginWithOAuth
        get() = RealLoginWithOAuth(
            oAuthHandler = oAuthHandler,
            pkceHelper = pkceHelper,
            authRepository = authRepository,
            internalAuthManager = internalAuthManager,
            logger = lanviraLogger,
        ).bind()

    // mfaManager is passed lazily, so the scoped RealMfaManager is built only when this flow first
    // reads it. The token repository is the same scoped one that MFA uses.
    private val loginWithPasskey: LoginWithPasskey
        get() = RealLoginWithPasskey(
            authRepository = authRepository,
            internalAuthManager = internalAuthManager,
            passkeyHandler = passkeyHandler,
            lanviraLogger = lanviraLogger,
            lazyMfaManager = lazy { mfaManager },
            mfaTokenRepository = mfaTokenRepository,
        ).bind()

    // *** MFA ***

    // RealMfaManager is scoped on its own, though its provider is not.
    private val realMfaManager: RealMfaManager
        get() = _scoped.get("io.lanvira.auth.mfa.RealMfaManager") {
            // Built once. initialMfaConfig is the caller's value and may be null. Both lazies
            // point back at scoped bindings, so the manager can reach the auth manager and the
            // token store without building them during its own construction.
            RealMfaManager(
                initialMfaConfig = mfaConfig,
                lanviraLogger = lanviraLogger,
                lazyInternalAuthManager = lazy { internalAuthManager },
                lazyMfaTokenRepository = lazy { mfaTokenRepository },
            )
        }

    // Scoped: the passkey login, every MFA enrollment and verification class, lanviraAuth and the
    // MFA manager all get this one repository, so whatever one of them stores is visible to the
    // others.
    private val mfaTokenRepository: MfaTokenRepository
        get() = _scoped.get("io.lanvira.auth.mfa.storage.MfaTokenRepository") {
            RealMfaTokenRepository().bind()
        }

    // Reading this builds all three method groups and every enrollment and verification class
    // beneath them, each with its own MFA repository and KtorWrapper.
    private val lanviraUserMfa: LanviraUserMfa
        get() = RealLanviraUserMfa(sms = mfaSms, totp = mfaTotp, passkeys = mfaPasskeys).bind()

    // The three MFA API repositories are unscoped. Every class that reads one gets its own
    // instance, each on a new KtorWrapper.
    private val smsMfaRepository: SmsMfaRepository
        get() = RealSmsMfaRepository(ktorWrapper = ktorWrapper).bind()

    private val totpMfaRepository: TotpMfaRepository
        get() = RealTotpMfaRepository(ktorWrapper = ktorWrapper).bind()

    private val passkeyMfaRepository: PasskeyMfaRepository
        get() = RealPasskeyMfaRepository(ktorWrapper = ktorWrapper).bind()

    // Builds its enrollment and verification parts itself, so one SMS group holds three separate
    // SmsMfaRepository instances: its own, the enrollment's and the verification's.
    private val mfaSms: MfaSms
        get() = RealMfaSms(
            enroll = mfaSmsEnrollment,
            verify = mfaSmsVerification,
            internalAuthManager = internalAuthManager,
            smsMfaRepository = smsMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            lanviraLogger = lanviraLogger,
            lazyMfaManager = lazy { mfaManager },
        ).bind()

    // Enrollment also reads userSignerKeyManager, which builds a fresh RealUserSignerRepository
    // each time.
    private val mfaSmsEnrollment: MfaSmsEnrollment
        get() = RealMfaSmsEnrollment(
            internalAuthManager = internalAuthManager,
            smsMfaRepository = smsMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            userSignerKeyManager = userSignerKeyManager,
            lanviraLogger = lanviraLogger,
            lazyMfaManager = lazy { mfaManager },
        ).bind()

    // Unlike enrollment, verification gets neither the MFA manager nor the key manager.
    private val mfaSmsVerification: MfaSmsVerification
        get() = RealMfaSmsVerification(
            internalAuthManager = internalAuthManager,
            smsMfaRepository = smsMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Wired like the SMS group, with the TOTP repository in place of the SMS one.
    private val mfaTotp: MfaTotp
        get() = RealMfaTotp(
            enroll = mfaTotpEnrollment,
            verify = mfaTotpVerification,
            internalAuthManager = internalAuthManager,
            totpMfaRepository = totpMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            lanviraLogger = lanviraLogger,
            lazyMfaManager = lazy { mfaManager },
        ).bind()

    // Like SMS enrollment, this also reaches the native signer key manager and a lazy MFA manager.
    private val mfaTotpEnrollment: MfaTotpEnrollment
        get() = RealMfaTotpEnrollment(
            internalAuthManager = internalAuthManager,
            totpMfaRepository = totpMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            userSignerKeyManager = userSignerKeyManager,
            lanviraLogger = lanviraLogger,
            lazyMfaManager = lazy { mfaManager },
        ).bind()

    private val mfaTotpVerification: MfaTotpVerification
        get() = RealMfaTotpVerification(
            internalAuthManager = internalAuthManager,
            totpMfaRepository = totpMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Wired like the other groups. Its verification part also takes the host's PasskeyHandler.
    private val mfaPasskeys: MfaPasskeys
        get() = RealMfaPasskeys(
            enroll = mfaPasskeysEnrollment,
            verify = mfaPasskeysVerification,
            internalAuthManager = internalAuthManager,
            passkeyMfaRepository = passkeyMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            lanviraLogger = lanviraLogger,
            lazyMfaManager = lazy { mfaManager },
        ).bind()

    // Unlike the SMS and TOTP enrollments, this one receives no lazy MFA manager.
    private val mfaPasskeysEnrollment: MfaPasskeysEnrollment
        get() = RealMfaPasskeysEnrollment(
            internalAuthManager = internalAuthManager,
            passkeyMfaRepository = passkeyMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            userSignerKeyManager = userSignerKeyManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    private val mfaPasskeysVerification: MfaPasskeysVerification
        get() = RealMfaPasskeysVerification(
            internalAuthManager = internalAuthManager,
            passkeyMfaRepository = passkeyMfaRepository,
            mfaTokenRepository = mfaTokenRepository,
            passkeyHandler = passkeyHandler,
            lanviraLogger = lanviraLogger,
        ).bind()

    // *** ENCRYPTION ***

    private val dataEncryptor: DataEncryptor
        get() = TinkDataEncryptor(context = context).bind()

    // *** EMBEDDED WALLET ***

    private val embeddedWalletManager: EmbeddedWalletManager
        get() = _scoped.get("io.lanvira.wallet.EmbeddedWalletManager") {
            // Scoped. lanviraAuth is passed lazily, so RealLanviraAuth and its whole login graph
            // are built only when the manager first uses it.
            RealEmbeddedWalletManager(
                lanviraLogger = lanviraLogger,
                internalAuthStateRepository = internalAuthStateRepositoryBinding,
                webViewWalletConnector = webViewWalletConnector,
                rpcExecutorFactory = walletRpcExecutorFactory,
                lazyLanviraAuth = lazy { lanviraAuth },
                appConfigRepository = appConfigRepository,
                walletCreatorFactory = walletCreatorFactory,
                embeddedWalletRepository = embeddedWalletRepository,
                breadcrumbEmitter = breadcrumbEmitter,
            ).bind()
        }

    // Scoped. The wallet manager is its only consumer in this component.
    private val embeddedWalletRepository: EmbeddedWalletRepository
        get() = _scoped.get("io.lanvira.wallet.EmbeddedWalletRepository") {
            RealEmbeddedWalletRepository(
                ktorWrapper = ktorWrapper,
                lanviraLogger = lanviraLogger,
                lanviraAppId = lanviraAppId,
            ).bind()
        }

    // Scoped: the wallet manager, the WebView creator, the WebView RPC executor and every
    // WalletMigration all receive this one connector.
    private val webViewWalletConnector: WebViewWalletConnector
        get() = _scoped.get("io.lanvira.wallet.webview.WebViewWalletConnector") {
            RealWebViewWalletConnector(
                webViewHandler = webViewHandler,
                lanviraLogger = lanviraLogger,
                internalAuthStateRepository = internalAuthStateRepositoryBinding,
            ).bind()
        }

    // The qualifier tells apart two bindings of the same WalletCreator type. Inside this class the
    // factory reads each property directly.
    @get:Named("WalletApiWalletCreator")
    private val walletApiWalletCreator: WalletCreator
        get() = RealWalletApiWalletCreator(
            walletApiRepository = walletApiRepository,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Needs the scoped connector and the host's WebViewHandler.
    @get:Named("WebViewWalletCreator")
    private val webViewWalletCreator: WalletCreator
        get() = RealWebViewWalletCreator(
            webViewHandler = webViewHandler,
            lanviraLogger = lanviraLogger,
            webViewWalletConnector = webViewWalletConnector,
        ).bind()

    // Each creator sits behind a lazy, so a creator the factory never asks for is never built. The
    // API creator would otherwise build a NativeUserSigner and a full RealLanviraAuth.
    private val walletCreatorFactory: WalletCreatorFactory
        get() = RealWalletCreatorFactory(
            lazyRealWebViewWalletCreator = lazy { webViewWalletCreator },
            lazyWalletApiWalletCreator = lazy { walletApiWalletCreator },
        ).bind()

    // Same qualifier scheme as the creators, here for the two WalletRpcExecutor bindings.
    @get:Named("RealWalletApiRPCExecutor")
    private val walletApiRpcExecutor: WalletRpcExecutor
        get() = RealWalletApiRpcExecutor(walletApi = walletApiRepository).bind()

    // Each read of this property builds its own Solana RPC client and transaction helper.
    @get:Named("RealWebViewWalletRPCExecutor")
    private val webViewWalletRpcExecutor: WalletRpcExecutor
        get() = RealWebViewWalletRpcExecutor(
            webViewWalletConnector = webViewWalletConnector,
            webViewHandler = webViewHandler,
            lanviraLogger = lanviraLogger,
            solanaTransactionHelper = solanaTransactionHelper,
            solanaRpcClient = solanaRpcClient,
        ).bind()

    // Lazies as in the creator factory: only the executor that is requested gets constructed.
    private val walletRpcExecutorFactory: WalletRpcExecutorFactory
        get() = RealWalletRpcExecutorFactory(
            lazyWebViewWalletRPCExecutor = lazy { webViewWalletRpcExecutor },
            lazyWalletApiRPCExecutor = lazy { walletApiRpcExecutor },
        ).bind()

    // Unscoped: the auth manager keeps the one built when it was created, and every lanviraUser
    // call builds another. All of them share the scoped app config, state repository and
    // connector.
    private val walletMigration: WalletMigration
        get() = RealWalletMigration(
            appConfigRepository = appConfigRepository,
            lanviraLogger = lanviraLogger,
            internalAuthStateRepository = internalAuthStateRepositoryBinding,
            webViewHandler = webViewHandler,
            webViewWalletConnector = webViewWalletConnector,
            breadcrumbEmitter = breadcrumbEmitter,
        ).bind()

    // Builds walletApiRepository, and so a NativeUserSigner, on every read. lanviraAuth is lazy,
    // so its own RealLanviraAuth waits until first use.
    private val walletSignerService: WalletSignerService
        get() = RealWalletSignerService(
            walletApiRepository = walletApiRepository,
            lazyLanviraAuth = lazy { lanviraAuth },
        ).bind()

    // Here the API repository is lazy as well, so only the logger is built until the service is
    // used.
    private val walletTransactionService: WalletTransactionService
        get() = RealWalletTransactionService(
            lazyWalletApiRepository = lazy { walletApiRepository },
            lazyLanviraAuth = lazy { lanviraAuth },
            lanviraLogger = lanviraLogger,
        ).bind()

    // A new instance on each read. A user keeps the one its lazy resolved.
    private val jsonCanonicalizer: JsonCanonicalizer
        get() = RealJsonCanonicalizer().bind()

    // Every read builds a NativeUserSigner, and with it a full RealLanviraAuth and login set,
    // because userSigner reads lanviraAuth eagerly.
    private val walletApiRepository: WalletApiRepository
        get() = RealWalletApiRepository(
            ktorWrapper = ktorWrapper,
            userSigner = userSigner,
            appId = lanviraAppId,
            environment = lanviraEnvironment,
            jsonCanonicalizer = jsonCanonicalizer,
        ).bind()

    // *** ETHEREUM ***

    private fun realEmbeddedEthereumWallet(embeddedWalletDetails: EmbeddedWalletDetails): RealEmbeddedEthereumWallet =
        RealEmbeddedEthereumWallet(
            embeddedWalletDetails = embeddedWalletDetails,
            embeddedEthereumWalletProviderCreator = { details -> embeddedEthereumWalletProvider(details) },
            walletSignerService = walletSignerService,
            walletTransactionService = walletTransactionService,
        )

    // Each wallet the factory creates gets its own signer and transaction services through
    // realEmbeddedEthereumWallet.
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory
        get() = RealEmbeddedEthereumWalletFactory(
            walletCreator = { details -> realEmbeddedEthereumWallet(details) },
        ).bind()

    // One provider per wallet details value. All providers share the scoped wallet manager.
    private fun embeddedEthereumWalletProvider(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedEthereumWalletProvider =
        RealEmbeddedEthereumWalletProvider(
            embeddedWalletDetails = embeddedWalletDetails,
            embeddedWalletManager = embeddedWalletManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    // *** SOLANA ***

    private fun realEmbeddedSolanaWallet(embeddedWalletDetails: EmbeddedWalletDetails): RealEmbeddedSolanaWallet =
        RealEmbeddedSolanaWallet(
            embeddedWalletDetails = embeddedWalletDetails,
            rpcProviderCreator = { details -> embeddedSolanaWalletProvider(details) },
            walletSignerService = walletSignerService,
            walletTransactionService = walletTransactionService,
        )

    // Mirrors the Ethereum factory, building each wallet through realEmbeddedSolanaWallet.
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory
        get() = RealEmbeddedSolanaWalletFactory(
            walletCreator = { details -> realEmbeddedSolanaWallet(details) },
        ).bind()

    // As on the Ethereum side, each call builds a new provider over the shared wallet manager.
    private fun embeddedSolanaWalletProvider(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWalletProvider =
        RealEmbeddedSolanaWalletProvider(
            embeddedWalletDetails = embeddedWalletDetails,
            embeddedWalletManager = embeddedWalletManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Built on each read. Only the WebView RPC executor consumes this and the transaction helper.
    private val solanaRpcClient: SolanaRpcClient
        get() = RealSolanaRpcClient(ktorWrapper = ktorWrapper, lanviraLogger = lanviraLogger).bind()

    private val solanaTransactionHelper: SolanaTransactionHelper
        get() = RealSolanaTransactionHelper(lanviraLogger = lanviraLogger).bind()

    // *** NATIVE SIGNER ***

    private val userSignerKeyDataStoreHolder: UserSignerKeyDataStoreHolder
        get() = _scoped.get("io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreHolder") {
            // Scoped, so every key store reads the persisted signer keys through one holder.
            provideUserSignerKeyDataStore(context = context)
        }

    // Unscoped. Each store also gets a fresh TinkDataEncryptor built from the context.
    private val userSignerKeyStore: UserSignerKeyStore
        get() = RealUserSignerKeyStore(
            dataStoreHolder = userSignerKeyDataStoreHolder,
            dataEncryptor = dataEncryptor,
            lanviraLogger = lanviraLogger,
        ).bind()

    // Unscoped concrete class: unlike the auth state repository, nothing caches it. The two views
    // below therefore come from different instances that share only the scoped key DataStore
    // holder.
    private val realUserSignerRepository: RealUserSignerRepository
        get() = RealUserSignerRepository(
            walletAuthenticateApi = walletAuthenticateApi,
            hpkeDecryptor = hpkeDecryptor,
            userSignerKeyStore = userSignerKeyStore,
            lanviraLogger = lanviraLogger,
        )

    // Read by the MFA enrollments and by lanviraAuth. Each read is a new RealUserSignerRepository.
    private val userSignerKeyManager: UserSignerKeyManager
        get() = realUserSignerRepository.bindKeyManager()

    // Read by NativeUserSigner. It is a separate instance from any key manager.
    private val userSignerRepository: UserSignerRepository
        get() = realUserSignerRepository.bind()

    private val hpkeDecryptor: HpkeDecryptor
        get() = RealHpkeDecryptor().bind()

    // Gets its own KtorWrapper and the environment passed to create.
    private val walletAuthenticateApi: WalletAuthenticateApi
        get() = RealWalletAuthenticateApi(ktorWrapper = ktorWrapper, environment = lanviraEnvironment).bind()

    // lanviraAuth and mfaManager are read eagerly here, so building any signer builds a
    // RealLanviraAuth and touches the scoped auth and MFA managers.
    private val userSigner: UserSigner
        get() = NativeUserSigner(
            userSignerRepository = userSignerRepository,
            lanviraAuth = lanviraAuth,
            mfaManager = mfaManager,
            lanviraLogger = lanviraLogger,
        ).bind()

    // *** ANALYTICS ***

    private val analyticsRepository: AnalyticsRepository
        get() = RealAnalyticsRepository(ktorWrapper = ktorWrapper).bind()

    // Scoped. Data stores over it are built per read, but the scoped analytics id repository is
    // their only reader.
    private val clientAnalyticsIdDataStoreHolder: ClientAnalyticsIdDataStoreHolder
        get() = _scoped.get("io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder") {
            provideClientAnalyticsIdDataStore(context = context)
        }

    private val clientAnalyticsIdDataStore: ClientAnalyticsIdDataStore
        get() = RealClientAnalyticsIdDataStore(dataStoreHolder = clientAnalyticsIdDataStoreHolder).bind()

    // *** APP CONFIG ***

    private val appConfigRepository: AppConfigRepository
        get() = _scoped.get("io.lanvira.appconfig.AppConfigRepository") {
            // Scoped: the wallet manager and every WalletMigration read the same app config
            // repository.
            RealAppConfigRepository(
                ktorWrapper = ktorWrapper,
                appId = lanviraAppId,
                lanviraLogger = lanviraLogger,
            ).bind()
        }
}
