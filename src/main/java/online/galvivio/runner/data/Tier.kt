/*
 * Defines five tiers in ascending run-count order, each giving a display label, a run count and a
 * theme color.
 */
package online.galvivio.runner.data

import androidx.compose.ui.graphics.Color
import online.galvivio.runner.ui.theme.RT

enum class Tier(val label: String, val runs: Int, val color: Color) {
    SEWER_RAT("SEWER RAT", 0, RT.tierSewer),
    STREET_RAT("STREET RAT", 10, RT.tierStreet),
    GNAWER("GNAWER", 50, RT.tierGnawer),
    PIT_BOSS("PIT BOSS", 150, RT.tierPitBoss),
    KING_RAT("KING RAT", 400, RT.tierKing)
}
