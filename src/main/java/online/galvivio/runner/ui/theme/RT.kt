package online.galvivio.runner.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette. */
object RT {
    /**
     * All palette colors are fully opaque ARGB.
     */
    val Void = Color(0xFF05090F)
    val Pit = Color(0xFF0C1522)
    val Pit2 = Color(0xFF131F33)
    val Rail = Color(0xFF20304A)
    val Ink = Color(0xFFEAF1FB)
    val Ash = Color(0xFF8296B0)
    val AshDim = Color(0xFF5C7091)
    val Butter = Color(0xFFF5B82E)
    val ButterHi = Color(0xFFFFD873)
    val Gain = Color(0xFF20E37C)
    val Blood = Color(0xFFFF4D6A)
    val Amber = Color(0xFFFF9B4D)
    val Cyan = Color(0xFF12BEF0)
    val Magenta = Color(0xFFFF3D8B)
    val Violet = Color(0xFF9B5CFF)
    val Gold = Color(0xFFFFE17A)
    val TierSewer = Color(0xFF9FB3CC)
    /**
     * Tier colors alias base colors, so changing Butter, Gain, Violet or Gold changes these too.
     */
    val TierStreet = Butter
    val TierGnawer = Gain
    val TierPitBoss = Violet
    val TierKing = Gold
    val BreedLoner = Color(0xFF64748B)
    val BreedTwin = Color(0xFF3B82F6)
    val BreedPack = Color(0xFFA855F7)
    /**
     * Resolves through TierKing to Gold.
     */
    val BreedSwarm = TierKing
}
