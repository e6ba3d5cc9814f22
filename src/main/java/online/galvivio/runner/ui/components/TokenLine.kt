/*
 * Renders a compact single-row token summary: name, lowercased type and a shortened mint address,
 * followed by tap targets that copy the mint or open it in a block explorer. The label text is
 * assembled into one string before being drawn, and the icons appear only when the mint is not
 * blank. explorerUrl chooses the explorer address from the chain name and the mint's prefix.
 */
package online.galvivio.runner.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.mono

// One line: "name · type · abcd…wxyz  ⧉ copy ↗ open".
@Composable
fun TokenLine(name: String, type: String?, mint: String, chain: String) {
    val ctx = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().height(24.dp), // keep line compact
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Build all the pieces first: text goes through FitText, ordered
        // NAME · TYPE · MINT, and the copy/open icons stay pinned at the right.
        val textParts = buildString {
            if (name.isNotBlank()) append(name)
            // A null or blank type is skipped. Otherwise it is lowercased, so "SPL" shows as
            // "spl".
            val t = type?.takeIf { it.isNotBlank() }?.lowercase()
            // The separator is added only when something already precedes it, so a blank name
            // never leaves a leading " · ".
            if (t != null) { if (isNotEmpty()) append(" · "); append(t) }
            // Mints shorter than 8 characters are left out of the text, though the icons still
            // show for them. For example, "abcdefghij" becomes "abcd…ghij".
            if (mint.length >= 8) {
                if (isNotEmpty()) append(" · ")
                append(mint.take(4)).append("…").append(mint.takeLast(4))
            }
        }
        FitText(
            text = textParts,
            style = mono(10, letterSpacingSp = 0.04f),
            modifier = Modifier.weight(1f, fill = false), // grows, never pushes icons off
            color = RT.ashDim
        )
        if (mint.isNotBlank()) {
            Spacer(Modifier.width(6.dp))
            IconTap("⧉") {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("mint", mint))
                Toast.makeText(ctx, "MINT COPIED", Toast.LENGTH_SHORT).show()
            }
            IconTap("↗") {
                // runCatching absorbs any failure, such as no app handling ACTION_VIEW, so the tap
                // then does nothing.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even if the context is not an
                    // Activity.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse(explorerUrl(mint, chain)))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
}

/**
 * Draws a single glyph centred in a clickable square.
 */
@Composable private fun IconTap(c: String, onClick: () -> Unit) {
    Box(
        Modifier.size(48.dp).clickable(onClick = onClick), // 48dp touch target
        contentAlignment = Alignment.Center
    ) { Text(c, color = RT.ash, style = mono(12, letterSpacingSp = 0f)) }
}

// The Robinhood chain or 0x mints open the Robinhood explorer; everything else opens Solscan.
fun explorerUrl(mint: String, chain: String): String =
    when {
        // The chain check ignores case, but the prefix check does not, so "0X12" falls through to
        // the default explorer.
        chain.equals("robinhood", ignoreCase = true) || mint.startsWith("0x") ->
            "https://explorer.robinhood.com/token/$mint"
        else -> "https://solscan.io/token/$mint"
    }
