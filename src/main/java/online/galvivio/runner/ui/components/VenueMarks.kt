/*
 * Shows a venue's logo, or a small circular letter badge when the venue has no logo. The
 * name-based VenueMark asks Venue.of for a mark and then hands off to either the image overload or
 * VenueLetterMark. Both draw into the same MARK_DP square, so a row lays out the same either way.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.mono

/**
 * The venue logo mark, resolved from the venue name via [Venue].
 * Falls back to a letter mark when [Venue] has no mark for the venue.
 */
@Composable
fun VenueMark(venue: String?, fallbackLetters: String = "") {
    val mark = Venue.of(venue)
    if (mark == null) {
        // Explicit fallbackLetters take priority. Otherwise the first two characters of the venue
        // name are used, or "?" for a null name. For example, "Arena" with no mark gives "Ar".
        val letters = if (fallbackLetters.isBlank()) (venue ?: "?").take(2) else fallbackLetters
        VenueLetterMark(letters)
    } else {
        VenueMark(mark)
    }
}

/**
 * Draws the resolved mark's drawable at the shared size, scaled with Fit so it keeps its aspect
 * ratio inside the square. The null contentDescription makes accessibility services skip it.
 */
@Composable
fun VenueMark(mark: Venue.Mark) {
    Image(
        painter = painterResource(mark.res),
        contentDescription = null,
        modifier = Modifier.size(MARK_DP),
        contentScale = ContentScale.Fit,
    )
}

/** Fallback letter mark for a venue with no logo. */
@Composable
fun VenueLetterMark(letters: String) {
    Box(
        modifier = Modifier
            .size(MARK_DP)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(BorderStroke(1.dp, Color(0xFF93A9C4).copy(alpha = 0.18f)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // take(2) caps the text again, because callers can pass longer letters to this function
        // directly.
        Text(
            text = letters.take(2),
            color = RT.ash,
            style = mono(8, FontWeight.SemiBold),
        )
    }
}

/**
 * Shared by both mark kinds so a logo and its letter fallback take the same space.
 */
private val MARK_DP = 17.dp
