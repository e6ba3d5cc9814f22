/*
 * Defines six breeds, each pairing a display label with a theme color from RT.
 */
package online.galvivio.runner.data

import androidx.compose.ui.graphics.Color
import online.galvivio.runner.ui.theme.RT

enum class Breed(val label: String, val color: Color) {
    LONER ("LONER",  RT.breedLoner),
    TWIN  ("TWIN",   RT.breedTwin),
    /**
     * The three pack sizes share one color, so only the label tells them apart.
     */
    PACK2 ("PACK ×2", RT.breedPack),
    PACK3 ("PACK ×3", RT.breedPack),
    PACK4 ("PACK ×4", RT.breedPack),
    SWARM ("SWARM",  RT.breedSwarm)
}
