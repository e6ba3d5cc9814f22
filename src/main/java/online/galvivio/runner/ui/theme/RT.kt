/*
 * Holds the app's fixed colors as ARGB constants. The tier and breed colors are built from the
 * base palette, and lower-case getters return the same values under a second name.
 */
package online.galvivio.runner.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette. */
object RT {
    /**
     * Every hex literal here starts with FF alpha, so all palette colors are fully opaque.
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
     * These four tiers reuse base colors, so changing Butter, Gain, Violet or Gold also recolors
     * TierStreet, TierGnawer, TierPitBoss and TierKing.
     */
    val TierStreet = Butter
    val TierGnawer = Gain
    val TierPitBoss = Violet
    val TierKing = Gold
    val BreedLoner = Color(0xFF64748B)
    val BreedTwin = Color(0xFF3B82F6)
    val BreedPack = Color(0xFFA855F7)
    /**
     * BreedSwarm chains through TierKing to Gold, so it always shares Gold's value.
     */
    val BreedSwarm = TierKing
    // Lower-case spellings used at the call sites (their getters are renamed so both spellings fit on the JVM).
    @get:JvmName("voidAlias") val void get() = Void
    /**
     * Each alias has no backing field. Its getter reads the upper-case property on every access,
     * so both names return the same color.
     */
    @get:JvmName("pitAlias") val pit get() = Pit
    @get:JvmName("pit2Alias") val pit2 get() = Pit2
    @get:JvmName("railAlias") val rail get() = Rail
    @get:JvmName("inkAlias") val ink get() = Ink
    @get:JvmName("ashAlias") val ash get() = Ash
    @get:JvmName("ashDimAlias") val ashDim get() = AshDim
    @get:JvmName("butterAlias") val butter get() = Butter
    @get:JvmName("butterHiAlias") val butterHi get() = ButterHi
    @get:JvmName("gainAlias") val gain get() = Gain
    @get:JvmName("bloodAlias") val blood get() = Blood
    @get:JvmName("amberAlias") val amber get() = Amber
    @get:JvmName("cyanAlias") val cyan get() = Cyan
    @get:JvmName("magentaAlias") val magenta get() = Magenta
    @get:JvmName("violetAlias") val violet get() = Violet
    @get:JvmName("goldAlias") val gold get() = Gold
    @get:JvmName("tierSewerAlias") val tierSewer get() = TierSewer
    @get:JvmName("tierStreetAlias") val tierStreet get() = TierStreet
    @get:JvmName("tierGnawerAlias") val tierGnawer get() = TierGnawer
    @get:JvmName("tierPitBossAlias") val tierPitBoss get() = TierPitBoss
    @get:JvmName("tierKingAlias") val tierKing get() = TierKing
    @get:JvmName("breedLonerAlias") val breedLoner get() = BreedLoner
    @get:JvmName("breedTwinAlias") val breedTwin get() = BreedTwin
    @get:JvmName("breedPackAlias") val breedPack get() = BreedPack
    @get:JvmName("breedSwarmAlias") val breedSwarm get() = BreedSwarm
    /**
     * paper and ghost have no upper-case twin of their own; they are extra names for Ink and
     * AshDim.
     */
    @get:JvmName("paperAlias") val paper get() = Ink
    @get:JvmName("ghostAlias") val ghost get() = AshDim
}
