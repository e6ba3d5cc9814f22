package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The event of a message exchanged with the web view wallet page.
 */
@Serializable
enum class LanviraEventType {
    @SerialName("ready") Ready,
    @SerialName("connect") Connect,
    @SerialName("recover") Recover,
    @SerialName("create_ethereum_wallet") CreateEthereumWallet,
    @SerialName("create_solana_wallet") CreateSolanaWallet,
    @SerialName("create_additional") CreateAdditional,
    @SerialName("rpc") Rpc,
    @SerialName("user_sign") UserSign,
    @SerialName("set_mfa_token") SetMfaToken,
    @SerialName("clear_mfa") ClearMfa,
    @SerialName("delegate_wallets") DelegateWallets,
}
