package io.lanvira.wallet

/**
 * Represents details about an Embedded Wallet including its identifier, type, and chain information.
 *
 * @property id Unique identifier for the wallet (may be null).
 * @property address Public address of the wallet.
 * @property chainId The blockchain network ID the wallet is associated with.
 * @property recoveryMethod The method used for wallet recovery.
 * @property hdWalletIndex Index in an HD wallet derivation.
 * @property imported Whether the wallet was imported versus generated.
 * @property chainType The type of blockchain the wallet operates on (e.g., Ethereum).
 * @property entropyWalletDetails Additional details related to the wallet's entropy.
 */
data class EmbeddedWalletDetails(
  val id: String?,
  val address: String,
  val chainId: String?,
  val recoveryMethod: String?,
  val hdWalletIndex: Int,
  val chainType: String,
  val imported: Boolean,
  val entropyWalletDetails: EntropyWalletDetails,
) {
  /**
   * Indicates which Lanvira stack this wallet belongs to, derived from its recovery method and id.
   */
  val lanviraStack: LanviraStack
    get() = if (recoveryMethod == "lanvira-v2" && id != null) LanviraStack.TEE else LanviraStack.OnDevice

  /**
   * Contains entropy-related details for the wallet.
   *
   * @property address The public address associated with the entropy-based wallet.
   * @property entropyId The identifier for the entropy source.
   * @property entropyIdVerifier The verifier for the entropy ID.
   */
  data class EntropyWalletDetails(
    val address: String,
    val entropyId: String,
    val entropyIdVerifier: String,
  )
}
