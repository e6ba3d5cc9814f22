/*
 * Maps each Real implementation in the embedded wallet feature to the interface its consumers
 * depend on, using kotlin-inject extension providers that return their receiver unchanged. The
 * interface inherits the Ethereum, Solana, native signer and signer key data store bindings, so a
 * component that implements it gets all of them. Providers marked KmpAppScope hand out one shared
 * instance within that scope. Providers without a scope annotation add no caching of their own.
 */
package io.lanvira.wallet

import io.lanvira.di.KmpAppScope
import io.lanvira.wallet.creation.RealWalletApiWalletCreator
import io.lanvira.wallet.creation.RealWalletCreatorFactory
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletBindings
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.NativeSignerBindings
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreBindings
import io.lanvira.wallet.nativesigner.UserSignerKeyStore
import io.lanvira.wallet.rpc.RealWalletApiRpcExecutor
import io.lanvira.wallet.rpc.RealWalletRpcExecutorFactory
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.signer.RealWalletSignerService
import io.lanvira.wallet.signer.WalletSignerService
import io.lanvira.wallet.solana.EmbeddedSolanaWalletBindings
import io.lanvira.wallet.transactions.RealWalletTransactionService
import io.lanvira.wallet.transactions.WalletTransactionService
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.walletApi.RealWalletApiRepository
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.WebViewWalletConnector

import me.tatarka.inject.annotations.Provides

/**
 * Root binding interface for all Embedded Wallet feature implementations.
 */
internal interface EmbeddedWalletBindings :
  EmbeddedEthereumWalletBindings,
  EmbeddedSolanaWalletBindings,
  NativeSignerBindings,
  UserSignerKeyDataStoreBindings {

  // Wallet domain management
  @KmpAppScope @Provides
  fun RealEmbeddedWalletManager.bind(): EmbeddedWalletManager = this

  /**
   * KmpAppScope makes the manager and this repository each shared singletons within the scope, so
   * every consumer sees the same held state.
   */
  @KmpAppScope @Provides
  fun RealEmbeddedWalletRepository.bind(): EmbeddedWalletRepository = this

  // Wallet creation adapters
  @Provides
  fun RealWalletApiWalletCreator.bind(): WalletCreator = this

  @Provides
  fun RealWebViewWalletCreator.bind(): WalletCreator = this

  /**
   * The factory binding has no scope annotation, so whether instances are shared depends only on
   * how RealWalletCreatorFactory itself is declared.
   */
  @Provides
  fun RealWalletCreatorFactory.bind(): WalletCreatorFactory = this

  // Wallet migration
  @Provides
  fun RealWalletMigration.bind(): WalletMigration = this

  // User signer key storage
  @Provides
  fun RealUserSignerKeyStore.bind(): UserSignerKeyStore = this

  // Wallet RPC executor adapters
  @Provides
  fun RealWalletApiRpcExecutor.bind(): WalletRpcExecutor = this

  @Provides
  fun RealWebViewWalletRpcExecutor.bind(): WalletRpcExecutor = this

  /**
   * Like the creator factory above, this binding adds no scope, so any reuse comes from the
   * RealWalletRpcExecutorFactory declaration.
   */
  @Provides
  fun RealWalletRpcExecutorFactory.bind(): WalletRpcExecutorFactory = this

  // Wallet signer service
  @Provides
  fun RealWalletSignerService.bind(): WalletSignerService = this

  // Wallet transaction service
  @Provides
  fun RealWalletTransactionService.bind(): WalletTransactionService = this

  // Wallet API infrastructure
  @Provides
  fun RealJsonCanonicalizer.bind(): JsonCanonicalizer = this

  /**
   * The repository binding is unscoped here, unlike the KmpAppScope wallet repository and WebView
   * connector bindings.
   */
  @Provides
  fun RealWalletApiRepository.bind(): WalletApiRepository = this

  // WebView connector
  @KmpAppScope @Provides
  fun RealWebViewWalletConnector.bind(): WebViewWalletConnector = this
}
