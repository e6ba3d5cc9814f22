/*
 * Declares the app's typefaces from bundled font resources, one family per role, each mapping
 * weights to files.
 */
package online.galvivio.runner.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import online.galvivio.runner.R

/** Bundled font families. */
object Fonts {
    /**
     * Only SemiBold and Bold files are bundled, so any other weight asked of display falls back to
     * whichever of these Compose picks.
     */
    val display = FontFamily(
        Font(R.font.chakra_petch_semibold, FontWeight.SemiBold),
        Font(R.font.chakra_petch_bold, FontWeight.Bold),
    )
    val body = FontFamily(Font(R.font.archivo, FontWeight.Normal))
    val mono = FontFamily(
        Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
        Font(R.font.ibm_plex_mono_medium, FontWeight.Medium),
    )
}
