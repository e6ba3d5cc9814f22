/*
 * Defines a scale of rounded-corner shapes, each with one dp radius on all four corners.
 */
package online.galvivio.runner.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner radii (dp).
 */
object Radius {
    /**
     * Radii rise from 4 dp here to 30 dp at screenMask.
     */
    val xs = RoundedCornerShape(4.dp)
    val sm = RoundedCornerShape(10.dp)
    val md = RoundedCornerShape(13.dp)
    val lg = RoundedCornerShape(15.dp)
    val xl = RoundedCornerShape(18.dp)
    val pill = RoundedCornerShape(28.dp)
    val screenMask = RoundedCornerShape(30.dp)
}
