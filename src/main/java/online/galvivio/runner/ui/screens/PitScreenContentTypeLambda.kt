/*
 * Turns a content-type function that takes a Runner into one that takes a list index, by looking
 * up the Runner at that index.
 */
package online.galvivio.runner.ui.screens

import kotlin.jvm.internal.Lambda
import online.galvivio.runner.data.Runner

class PitScreenContentTypeLambda(
    private val contentType: (Runner?) -> Any?,
    private val items: List<Runner>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
