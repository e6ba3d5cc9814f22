/*
 * An immutable row for one buyer entry, holding display strings, a Compose tint and a profit flag.
 * The optional fields default to 0.0, an empty mint and no image.
 */
package online.galvivio.runner.data

import androidx.compose.ui.graphics.Color

data class WhoBuy(val handle: String, val addrShort: String, val token: String,
                  val sizeLabel: String, val ago: String, val emoji: String,
                  val tint: Color, val inProfit: Boolean, val volHint: Double = 0.0,
                  val mint: String = "",   // underlying token mint
                  val image: String? = null)   // token image, if any
