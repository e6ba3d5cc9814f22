/*
 * Puts a stash address on the clipboard and tries to open a wallet app with a Solana Pay request
 * for a SOL amount. loadAmount checks the address, formats the amount with fmtAmount, copies the
 * address and then calls openSolanaPay. The returned Result says which steps happened and carries
 * a note for the user.
 */
package online.galvivio.runner.net

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.math.BigDecimal
import java.math.RoundingMode

/** Copies the stash address and opens a wallet via Solana Pay when possible. */
object StashFund {

    data class Result(val copied: Boolean, val openedWallet: Boolean, val note: String)

    fun copyAddress(ctx: Context, address: String): Boolean {
        if (address.isBlank()) return false
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("stash", address))
        return true
    }

    /**
     * Requests [solAmount] via a Solana Pay URI. Always copies the address first.
     */
    fun loadAmount(ctx: Context, address: String, solAmount: Double): Result {
        if (address.isBlank()) return Result(false, false, "NO STASH ADDRESS YET")
        val amt = fmtAmount(solAmount)
        // The copy happens first, so the address is on the clipboard even if no wallet opens.
        copyAddress(ctx, address)
        val opened = openSolanaPay(ctx, address, amt)
        val note = if (opened) {
            "COPIED · OPENED WALLET · CONFIRM $amt SOL SEND TO STASH"
        } else {
            "ADDRESS COPIED · NO WALLET APP · OPEN PHANTOM OR SOLFLARE, OR SCAN BELOW"
        }
        return Result(true, opened, note)
    }

    fun fmtAmount(solAmount: Double): String {
        // Infinite, NaN, zero or negative amounts become "0" instead of failing.
        if (solAmount.isInfinite() || solAmount.isNaN() || solAmount <= 0.0) return "0"
        // The exact binary value is cut, not rounded, to nine decimals, so 0.1 gives "0.1".
        // toPlainString keeps 10.0 as "10", not "1E+1".
        return BigDecimal(solAmount).setScale(9, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
    }

    private fun openSolanaPay(ctx: Context, address: String, amt: String): Boolean {
        val uri = Uri.parse(
            "solana:$address?amount=$amt&label=THE%20STASH&message=Runner%20feed",
        )
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no app handles the URI, a chooser is started instead. Any exception from
        // startActivity makes the result false.
        return runCatching {
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent)
            } else {
                ctx.startActivity(Intent.createChooser(intent, "Send $amt SOL to stash"))
            }
            true
        }.getOrDefault(false)
    }
}
