package online.galvivio.runner.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.monoPx

// Small mono badge button for selecting a chain; tinted and outlined in its color when highlighted.
@Composable
private fun ChainBadge(
    label: String,
    color: Color,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same shape drives clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(deckDp(20))
    Box(
        modifier = modifier
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(if (highlighted) color.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (highlighted) color else RT.rail, shape)
            .clickable(onClick = onClick)
            .padding(vertical = deckDp(3)),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, maxLines = 1, style = monoPx(7.5, tracking = 0.11f))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// QR code renderer (ZXing). Shows a placeholder when encoding fails.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun QrCode(text: String, sizeDp: Int) {
    val size = deckDp(sizeDp)
    // Floors the bitmap at 64 px so encoding always gets a usable size even on tiny deck scales or
    // low densities.
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(64)
    // Re-encodes only when the text or pixel size changes, so recomposition reuses the bitmap.
    val bitmap = remember(text, px) {
        // Encoding throws when the text cannot fit a QR symbol or is empty; any failure becomes
        // null and shows the placeholder instead of crashing composition.
        runCatching {
            // Margin 0 drops ZXing's quiet zone so modules fill the whole square; level M recovers
            // roughly 15% damage.
            val hints = mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            )
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints)
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val ink = 0xFFEAF1FB.toInt()
            val screen = 0x0C1522
            // One setPixel call per pixel: a 200 px code means 40,000 calls.
            for (x in 0 until px) for (y in 0 until px) {
                bmp.setPixel(x, y, if (matrix[x, y]) ink else screen)
            }
            bmp.asImageBitmap()
        }.getOrNull()
    }
    if (bitmap == null) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Text("QR UNAVAILABLE", color = RT.ashDim, style = monoPx(8))
        }
    } else {
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(size))
    }
}
