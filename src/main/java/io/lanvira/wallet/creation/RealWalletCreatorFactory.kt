package io.lanvira.wallet.creation

import io.lanvira.appconfig.EmbeddedWalletConfig
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.di.Named
import me.tatarka.inject.annotations.Inject

/**
 * Both creators are injected as Lazy, so only the one matching the configured mode is ever
 * constructed.
 */
@Inject
internal class RealWalletCreatorFactory(
    @Named("WebViewWalletCreator") private val lazyRealWebViewWalletCreator: Lazy<WalletCreator>,
    @Named("WalletApiWalletCreator") private val lazyWalletApiWalletCreator: Lazy<WalletCreator>
) : WalletCreatorFactory {

    /**
     * Returns a [WalletCreator] instance by determining your app's [EmbeddedWalletConfig] to determine which variant to use
     * @param embeddedWalletConfig The configuration determining which mode (embedded wallet vs wallet api) is used to create a wallet
     * @return A [WalletCreator] instance
     */
    override suspend fun create(embeddedWalletConfig: EmbeddedWalletConfig): WalletCreator =
        when (embeddedWalletConfig.mode) {
            // This when is the returned value, so a new mode will not compile until it is mapped
            // here.
            EmbeddedWalletMode.LegacyEmbeddedWalletsOnly -> {
                lazyRealWebViewWalletCreator.value
            }

            EmbeddedWalletMode.UserControlledServerWalletsOnly -> {
                lazyWalletApiWalletCreator.value
            }
        }
}
