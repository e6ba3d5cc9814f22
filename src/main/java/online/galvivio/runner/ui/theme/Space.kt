package online.galvivio.runner.ui.theme

import androidx.compose.ui.unit.dp

/**
 * The deck spacing scale in dp. Screen-level layout padding uses [screen];
 * dense in-panel padding uses the smaller steps.
 */
object Space {
    /**
     * Each xN is N deck px times DECK_TO_DP, rounded: x20 is 20 × 1.39 = 27.8, so 28dp.
     */
    val x2 = 3.dp
    val x4 = 6.dp
    val x5 = 7.dp
    val x6 = 8.dp
    val x8 = 11.dp
    val x10 = 14.dp
    /** Gap between stacked cards. */
    val cardGap = x8
    val x12 = 17.dp
    val x14 = 19.dp
    /** Screen edge padding. */
    val screen = 24.dp
    val x20 = 28.dp
    val x26 = 36.dp
    /** Minimum touch-target edge. */
    val hit = 44.dp
}
