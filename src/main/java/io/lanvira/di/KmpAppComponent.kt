/*
 * Builds the SDK's dependency graph with kotlin-inject. A caller hands in fifteen values made
 * outside the graph, and each becomes an injectable binding that the rest of the graph can depend
 * on, including anything the KmpAppComponentBindings supertype declares. Control enters through
 * the companion's create, which forwards every argument, in declared order, to the factory that
 * kotlin-inject provides for this abstract class, and then returns the finished component. The
 * returned instance owns every object scoped to KmpAppScope. Code that shares one component
 * therefore shares one set of those objects, and dropping the component drops them.
 */
package io.lanvira.di

import android.content.Context

import io.ktor.client.plugins.api.ClientPlugin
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
import io.lanvira.auth.mfa.MfaConfig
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
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.passkey.PasskeyHandler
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
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.breadcrumbs.RealBreadcrumbEmitter
import io.lanvira.encryption.DataEncryptor
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.KtorProvider
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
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
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector

import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

@KmpAppScope
@Component
internal abstract class KmpAppComponent(
    @get:Provides protected val context: Context,
    @get:Provides val lanviraAppId: String,
    @get:Provides val lanviraAppClientId: String,
    @get:Provides val lanviraLogLevel: LanviraLogLevel,
    @get:Provides val appBundleIdentifier: String,
    @get:Provides val webViewHandler: WebViewHandler,
    @get:Provides val passkeyHandler: PasskeyHandler,
    @get:Provides val lanviraEnvironment: LanviraEnvironment,
    @get:Provides val lanviraInternalSettings: LanviraInternalSettings?,
    @get:Provides val networkStateManager: NetworkStateManager,
    @get:Provides val pkceHelper: PKCEHelper,
    @get:Provides val oAuthHandler: OAuthHandler,
    @get:Provides val mfaConfig: MfaConfig?,
    @get:Provides val disableAutomaticMigration: Boolean,
    @get:Provides val breadcrumbHandler: LanviraBreadcrumbHandler?,
) : KmpAppComponentBindings {

    /**
     * The class is abstract, so create is the only entry point shown for getting a component.
     * Because create is an ordinary Kotlin function, callers can use named arguments, for example
     * create(context = ctx, lanviraAppId = id, lanviraAppClientId = clientId, ...). Named
     * arguments guard against swapping the String parameters at the call site. The positional
     * forwarding inside create is then the one place where argument order still matters. None of
     * the parameters has a default, so adding a constructor parameter means adding it here too, in
     * the same position.
     */
    companion object {
        // Builds the component through the kotlin-inject generated factory.
        fun create(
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
        ): KmpAppComponent {
            // The arguments are passed by position to the generated constructor, so their order
            // must match the class parameters exactly. lanviraAppId, lanviraAppClientId and
            // appBundleIdentifier are all String, so swapping any two of them still compiles and
            // silently hands the wrong value to every consumer. The same holds for the three
            // nullable arguments if their types ever coincide. Each call builds a fresh component,
            // so anything scoped to KmpAppScope is created once per component, not once per
            // process; two calls yield two separate object graphs.
            return KmpAppComponent::class.create(
                context,
                lanviraAppId,
                lanviraAppClientId,
                lanviraLogLevel,
                appBundleIdentifier,
                webViewHandler,
                passkeyHandler,
                lanviraEnvironment,
                lanviraInternalSettings,
                networkStateManager,
                pkceHelper,
                oAuthHandler,
                mfaConfig,
                disableAutomaticMigration,
                breadcrumbHandler,
            )
        }
    }
}
