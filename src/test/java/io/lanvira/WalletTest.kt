package io.lanvira

import android.app.Application
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.TransactionType
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Eth
import testing.awaitMain
import testing.base58Decode
import testing.hex
import testing.hexBytes
import testing.newLanvira
import testing.personalHash
import testing.signIn
import testing.stub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WalletTest {
    @Test
    fun anEthereumWalletIsCreatedAnotherOnlyWhenAllowedAndPersonalSignRecoversToItsAddress() {
        val user = signIn(newLanvira())
        val wallet = awaitMain { user.createEthereumWallet() }.getOrThrow()
        assertEquals("lanvira-v2", wallet.recoveryMethod)
        assertNotNull(wallet.id)
        assertTrue(awaitMain { user.createEthereumWallet() }.exceptionOrNull() is EmbeddedWalletException)
        val second = awaitMain { user.createEthereumWallet(allowAdditional = true) }.getOrThrow()
        assertEquals(listOf(wallet.address to 0, second.address to 1), user.embeddedEthereumWallets.map { it.address to it.hdWalletIndex })
        val message = "run 42".toByteArray()
        val sig = awaitMain {
            wallet.provider.request(EthereumRpcRequest("personal_sign", listOf("0x" + message.hex(), wallet.address)))
        }.getOrThrow().data
        assertEquals(wallet.address.lowercase(), Eth.recover(personalHash(message), hexBytes(sig)))
        // A transaction that is not JSON fails the request rather than throwing out of it.
        for (method in listOf("eth_sendTransaction", "eth_signTransaction")) {
            val result = awaitMain { wallet.provider.request(EthereumRpcRequest(method, listOf("{\"to\":"))) }
            assertTrue(method, result.exceptionOrNull() is EmbeddedWalletException)
        }
    }

    @Test
    fun aSolanaWalletIsCreatedAndItsMessageSignatureVerifiesWithItsAddress() {
        val user = signIn(newLanvira())
        val wallet = awaitMain { user.createSolanaWallet() }.getOrThrow()
        assertEquals(listOf(wallet.address), user.embeddedSolanaWallets.map { it.address })
        val message = "run 42".toByteArray()
        val sig = Base64.getDecoder().decode(awaitMain { wallet.provider.signMessage(message) }.getOrThrow())
        val ok = Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(base58Decode(wallet.address), 0))
            update(message, 0, message.size)
            verifySignature(sig)
        }
        assertTrue(ok)
    }

    @Test
    fun signersAreAddedAndRemoved() {
        val user = signIn(newLanvira())
        val wallet = awaitMain { user.createEthereumWallet() }.getOrThrow()
        fun signers(): List<String> {
            val token = awaitMain { user.getAccessToken() }.getOrThrow()
            val list = stub("/api/v1/wallets/${wallet.id}", token).getJSONArray("additional_signers")
            return (0 until list.length()).map { list.getJSONObject(it).getString("signer_id") }
        }
        awaitMain { wallet.addSigners(listOf(SignerInput("signer-a"), SignerInput("signer-b", listOf("policy-1")))) }.getOrThrow()
        assertEquals(listOf("signer-a", "signer-b"), signers())
        awaitMain { wallet.removeSigner("signer-a") }.getOrThrow()
        assertEquals(listOf("signer-b"), signers())
        awaitMain { wallet.removeAllSigners() }.getOrThrow()
        assertEquals(emptyList<String>(), signers())
    }

    @Test
    fun sentTransactionsAreListedNewestFirstPageByPage() {
        val user = signIn(newLanvira())
        val wallet = awaitMain { user.createEthereumWallet() }.getOrThrow()
        val hashes = listOf("0x2386f26fc10000", "0x470de4df820000").map { value ->
            val tx = JSONObject().put("to", "0x000000000000000000000000000000000000dEaD").put("value", value).put("chainId", 1)
            awaitMain { wallet.provider.request(EthereumRpcRequest("eth_sendTransaction", listOf(tx.toString()))) }.getOrThrow().data
        }
        val first = awaitMain { wallet.getTransactions(GetTransactionsParams<TransactionChain.Evm>(TransactionChain.Evm.Ethereum, limit = 1)) }.getOrThrow()
        val newest = first.transactions.single()
        assertEquals(hashes[1] to wallet.id, newest.transactionHash to newest.walletId)
        assertEquals(TransactionType.TransferSent to "20000000000000000", newest.details!!.type to newest.details!!.rawValue)
        val params = GetTransactionsParams<TransactionChain.Evm>(TransactionChain.Evm.Ethereum, cursor = first.nextCursor!!, limit = 1)
        val second = awaitMain { wallet.getTransactions(params) }.getOrThrow()
        assertEquals(listOf(hashes[0]), second.transactions.map { it.transactionHash })
        assertEquals(null, second.nextCursor)
    }
}
