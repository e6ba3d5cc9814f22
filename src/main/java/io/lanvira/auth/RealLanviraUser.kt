/*
 * Presents the signed-in user by reading the internal auth manager's authenticated session on
 * every property access, falling back to empty or null values when no session is authenticated.
 * Wallet lists are rebuilt from the linked accounts on each read. Creating a wallet goes through
 * the wallet manager, then refreshes the session and looks up the new wallet by address in the
 * rebuilt lists. Signing uses a lazily resolved user signer, applied either to raw bytes or to a
 * canonicalized JSON payload. Equality and hashing use the id, linked accounts and MFA methods, so
 * instances over the same session data compare equal.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.auth.internal.toLinkedAccount
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.WalletApiPayload
import io.lanvira.wallet.webview.UserSigner
import kotlinx.serialization.KSerializer
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * The auth manager is an assisted argument supplied by whoever creates the user. The Lazy
 * dependencies are resolved only when mfa, signing or canonicalization is first used.
 */
@Inject
internal class RealLanviraUser
  public constructor(
    @Assisted private val internalAuthManager: InternalAuthManager,
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory,
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val walletMigration: WalletMigration,
    private val lanviraLogger: LanviraLogger,
    lazyMfa: Lazy<LanviraUserMfa>,
    lazyUserSigner: Lazy<UserSigner>,
    lazyJsonCanonicalizer: Lazy<JsonCanonicalizer>,
  ) : LanviraUser {

    private val userSigner: UserSigner by lazyUserSigner

    private val jsonCanonicalizer: JsonCanonicalizer by lazyJsonCanonicalizer

    override val mfa: LanviraUserMfa by lazyMfa

    // Yields an empty string rather than null when no session is authenticated.
    override val id: String
      get() = internalAuthManager.authenticatedOrDefault({ it.user.id }, { "" })

    // Converted afresh on each read, so the list reflects the session at that moment, and repeated
    // reads return new lists.
    override val linkedAccounts: List<LinkedAccount>
      get() = internalLinkedAccounts.map { it.toLinkedAccount() }

    override val mfaMethods: List<MfaMethod>
      get() = internalMfaMethods.map { it.toMfaMethod() }

    // Null when unauthenticated, and also when the authenticated session itself carries no token.
    override val identityToken: String?
      get() = internalAuthManager.authenticatedOrDefault({ it.identityToken }, { null })

    private val internalLinkedAccounts: List<InternalLinkedAccount>
      get() =
        internalAuthManager.authenticatedOrDefault({ it.user.linkedAccounts }, { listOf() })

    private val internalMfaMethods: List<InternalMfaMethod>
      get() =
        internalAuthManager.authenticatedOrDefault({ it.user.mfaMethods }, { listOf() })

    // Without a primary wallet from primaryWalletForEntropyInfo, the result is empty even if
    // Ethereum wallet accounts exist. Every read builds new wallet objects through the factory,
    // each given the primary wallet's details, so results are not cached and identity differs
    // between reads.
    override val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
      get() {
        val primaryWallet = internalLinkedAccounts.primaryWalletForEntropyInfo()

        return if (primaryWallet != null) {
          internalLinkedAccounts.embeddedEthereumWalletAccounts()
            .map { it.toEmbeddedWalletDetails(primaryWallet) }
            .map { embeddedEthereumWalletFactory.create(it) }
        } else {
          emptyList()
        }
      }

    // Mirrors the Ethereum getter for Solana accounts, including returning an empty list when
    // there is no primary wallet.
    override val embeddedSolanaWallets: List<EmbeddedSolanaWallet>
      get() {
        val primaryWallet = internalLinkedAccounts.primaryWalletForEntropyInfo()

        return if (primaryWallet != null) {
          internalLinkedAccounts.embeddedSolanaWalletAccounts()
            .map { it.toEmbeddedWalletDetails(primaryWallet) }
            .map { embeddedSolanaWalletFactory.create(it) }
        } else {
          emptyList()
        }
      }

    // The refreshed user value is discarded; only success or the failure is passed on.
    override suspend fun refresh(): Result<Unit> =
      internalAuthManager.refreshUser().map { }

    // Goes through refreshSessionIfNeeded, so the token returned may come from a session refreshed
    // by this call.
    override suspend fun getAccessToken(): Result<String> =
      internalAuthManager.refreshSessionIfNeeded().map { it.accessToken }

    override suspend fun migrateWalletsIfNeeded(): Result<Unit> =
      internalAuthManager.migrateWalletsIfNeeded()

    // The payload is canonicalized before signing. An encoding failure is returned as is, and the
    // signer is not called.
    override suspend fun <T> generateAuthorizationSignature(
      payload: WalletApiPayload<T>,
      serializer: KSerializer<WalletApiPayload<T>>,
    ): Result<String> =
      jsonCanonicalizer.encode(serializer, payload).fold(
        onSuccess = { userSigner.signature(it) },
        onFailure = { Result.failure(it) },
      )

    // Signs the given bytes directly, with no canonicalization.
    override suspend fun generateAuthorizationSignature(payload: ByteArray): Result<String> =
      userSigner.signature(payload)

    // The wallet manager yields only the new address. The wallet object is resolved afterwards by
    // onWalletCreated.
    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<EmbeddedEthereumWallet> =
      embeddedWalletManager.createEthereumWallet(allowAdditional).fold(
        onSuccess = { walletAddress -> onWalletCreated(walletAddress) { embeddedEthereumWallets } },
        onFailure = { Result.failure(it) },
      )

    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<EmbeddedSolanaWallet> =
      embeddedWalletManager.createSolanaWallet(allowAdditional).fold(
        onSuccess = { walletAddress -> onWalletCreated(walletAddress) { embeddedSolanaWallets } },
        onFailure = { Result.failure(it) },
      )

    // getWallets is called only after the session refresh succeeds, so it reads the updated linked
    // accounts. The address match is exact string equality. A refresh failure is returned even
    // though the wallet was already created on the wallet manager's side.
    private suspend fun <T : EmbeddedWallet> onWalletCreated(
      newWalletAddress: String,
      getWallets: () -> List<T>,
    ): Result<T> {
      lanviraLogger.info("New embedded wallet created. Wallet address: $newWalletAddress")
      // The refreshed session lists the new wallet among the linked accounts, so look it up by address.
      return internalAuthManager.refreshSession().fold(
        onSuccess = { _ ->
          val wallet = getWallets().firstOrNull { it.address == newWalletAddress }
          if (wallet == null) {
            // Reached when the refresh succeeded but no wallet has the new address. This happens,
            // for example, when the list is empty because there is no primary wallet.
            Result.failure(EmbeddedWalletException("Failed to create embedded wallet."))
          } else {
            // The wallet is connected only after it has been found. A failed lookup leaves the
            // connection untouched.
            embeddedWalletManager.connectWalletIfNeeded()
            Result.success(wallet)
          }
        },
        onFailure = { Result.failure(it) },
      )
    }

    // The identity token is shortened to its first 10 characters followed by "...", or printed as
    // "None" when absent. trimIndent strips the common leading indentation of the assembled block.
    override fun toString(): String =
      ("\n    LanviraUser(\n      ID: '${id}'," +
        "\n\n      Linked Accounts:\n      ${linkedAccounts.map { it.prettyPrint() }}," +
        "\n\n      MFA Methods:\n      ${mfaMethods.map { it.prettyPrint() }}," +
        "\n\n      Instance: ${super.toString()}," +
        "\n\n      Identity Token: ${identityToken?.take(10)?.plus("...") ?: "None"}" +
        "\n    )\n    ").trimIndent()

    // The when must cover every LinkedAccount subtype, so adding a subtype needs a formatting
    // branch here. Optional fields print "N/A" when null.
    private fun LinkedAccount.prettyPrint(): String =
      when (this) {
        is LinkedAccount.CustomAuth -> {
          ("\n        \n        CustomAuth(\n          User id: ${customUserId}" +
            " \n        )\n         \n      ").trimIndent()
        }

        is LinkedAccount.EmailAccount -> {
          ("\n        \n        Email(\n          address: ${emailAddress}" +
            " \n        )\n         \n      ").trimIndent()
        }
        is LinkedAccount.TelegramAccount -> {
          ("\n\n        Telegram(\n          Telegram User ID: ${telegramUserId}" +
            "\n          First Name: ${firstName ?: "N/A"}" +
            "\n          Username: ${username ?: "N/A"}" +
            "\n          First Verified At: ${firstVerifiedAt ?: "N/A"}" +
            "\n          Latest Verified At: ${latestVerifiedAt ?: "N/A"}" +
            "\n        )\n\n      ").trimIndent()
        }

        is LinkedAccount.PasskeyAccount -> {
          ("\n\n        Passkey(\n          Credential ID: ${credentialId}" +
            "\n          Authenticator Name: ${authenticatorName ?: "N/A"}" +
            "\n          Created With Browser: ${createdWithBrowser ?: "N/A"}" +
            "\n          Created With OS: ${createdWithOs ?: "N/A"}" +
            "\n          Created With Device: ${createdWithDevice ?: "N/A"}" +
            "\n          Public Key: ${publicKey ?: "N/A"}" +
            "\n          Enrolled In MFA: ${enrolledInMfa}" +
            "\n          Verified At: ${verifiedAt}" +
            "\n          First Verified At: ${firstVerifiedAt ?: "N/A"}" +
            "\n          Latest Verified At: ${latestVerifiedAt ?: "N/A"}" +
            "\n        )\n\n      ").trimIndent()
        }

        is LinkedAccount.EmbeddedEthereumWalletAccount -> {
          ("\n        \n        EthereumWallet(\n          id=${id}" +
            ",\n          address=${address}" +
            ",\n          hdWalletIndex=${hdWalletIndex}" +
            ",\n          chainId=${chainId}" +
            ",\n          recoveryMethod=${recoveryMethod}" +
            ",\n          imported=${imported}" +
            "\n        )\n        \n      ").trimIndent()
        }

        is LinkedAccount.EmbeddedSolanaWalletAccount -> {
          ("\n        \n        SolanaWallet(\n          id=${id}" +
            ",\n          address=${address}" +
            ",\n          hdWalletIndex=${hdWalletIndex}" +
            ",\n          chainId=${chainId}" +
            ",\n          recoveryMethod=${recoveryMethod}" +
            ",\n          imported=${imported}" +
            "\n        )\n        \n      ").trimIndent()
        }

        is LinkedAccount.ExternalWalletAccount -> {
          ("\n        \n        ExternalWallet(\n          address=${address}" +
            ",\n          chainId=${chainId}" +
            ",\n          chainType=${chainType.name}" +
            ",\n          recoveryMethod=${connectorType}" +
            "\n        )\n        \n      ").trimIndent()
        }

        is LinkedAccount.PhoneAccount -> {
          ("\n\n        SMS(\n          phoneNumber: ${phoneNumber}" +
            ",\n        )\n\n      ").trimIndent()
        }

        is LinkedAccount.DiscordOAuthAccount -> {
          ("\n        \n        DiscordOAuth(\n          Subject: ${subject}" +
            "\n          Username: ${username}" +
            "\n          Email: ${email ?: "N/A"}" +
            "\n          First Verified At: ${firstVerifiedAt}" +
            "\n          Latest Verified At: ${latestVerifiedAt}" +
            "\n        )\n         \n      ").trimIndent()
        }

        is LinkedAccount.TwitterOAuthAccount -> {
          ("\n        \n        TwitterOAuth(\n          Subject: ${subject}" +
            "\n          Username: ${username}" +
            "\n          Name: ${name ?: "N/A"}" +
            "\n          Email: ${email ?: "N/A"}" +
            "\n          Profile Picture URL: ${profilePictureUrl ?: "N/A"}" +
            "\n          First Verified At: ${firstVerifiedAt}" +
            "\n          Latest Verified At: ${latestVerifiedAt}" +
            "\n        )\n         \n      ").trimIndent()
        }

        is LinkedAccount.GoogleOAuthAccount -> {
          ("\n        \n        GoogleOAuth(\n          Subject: ${subject}" +
            "\n          Email: ${email}" +
            "\n          Name: ${name ?: "N/A"}" +
            "\n          First Verified At: ${firstVerifiedAt}" +
            "\n          Latest Verified At: ${latestVerifiedAt}" +
            "\n        )\n         \n      ").trimIndent()
        }
      }

    // Each MFA kind prints only its verification time. A new MfaMethod subtype needs a branch
    // here.
    private fun MfaMethod.prettyPrint(): String =
      when (this) {
        is MfaMethod.Passkey -> {
          ("\n\n        Passkey MFA(\n          Verified At: ${verifiedAt}" +
            "\n        )\n\n      ").trimIndent()
        }

        is MfaMethod.Sms -> {
          ("\n\n        SMS MFA(\n          Verified At: ${verifiedAt}" +
            "\n        )\n\n      ").trimIndent()
        }

        is MfaMethod.Totp -> {
          ("\n\n        TOTP MFA(\n          Verified At: ${verifiedAt}" +
            "\n        )\n\n      ").trimIndent()
        }
      }

    // The compared values are recomputed from the manager's session on every call, so the result
    // can change as the session changes. Two unauthenticated instances are equal because both give
    // an empty id and empty lists.
    override fun equals(other: Any?): Boolean =
      other is RealLanviraUser &&
      id == other.id &&
      linkedAccounts == other.linkedAccounts &&
      mfaMethods == other.mfaMethods

    // Combines the same three fields that equals compares, with the usual multiplier of 31, which
    // keeps hashCode consistent with equals.
    override fun hashCode(): Int {
      var result = id.hashCode()
      result = 31 * result + linkedAccounts.hashCode()
      result = 31 * result + mfaMethods.hashCode()
      return result
    }
  }

/** Converts an internal MFA method to the public API model. */
internal fun InternalMfaMethod.toMfaMethod(): MfaMethod = when (this) {
    is InternalMfaMethod.Sms -> MfaMethod.Sms(verifiedAt = verifiedAt)
    is InternalMfaMethod.Totp -> MfaMethod.Totp(verifiedAt = verifiedAt)
    is InternalMfaMethod.Passkey -> MfaMethod.Passkey(verifiedAt = verifiedAt)
}
