package io.lanvira.wallet.nativesigner

import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.webview.UserSigner
import me.tatarka.inject.annotations.Provides

internal interface NativeSignerBindings {
    @Provides
    fun RealUserSignerRepository.bindKeyManager(): UserSignerKeyManager = this

    @Provides
    fun RealUserSignerRepository.bind(): UserSignerRepository = this

    @Provides
    fun RealHpkeDecryptor.bind(): HpkeDecryptor = this

    @Provides
    fun RealWalletAuthenticateApi.bind(): WalletAuthenticateApi = this

    @Provides
    fun NativeUserSigner.bind(): UserSigner = this
}
