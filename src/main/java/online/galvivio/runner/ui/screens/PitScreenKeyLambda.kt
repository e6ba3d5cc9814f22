/*
 * Turns a key function that takes a Runner into one that takes a list index, through the Runner at
 * that index.
 */
package online.galvivio.runner.ui.screens

import kotlin.jvm.internal.Lambda
import online.galvivio.runner.data.Runner

class PitScreenKeyLambda(
    private val key: (Runner?) -> Any?,
    private val items: List<Runner>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key(items.get(index))
}
