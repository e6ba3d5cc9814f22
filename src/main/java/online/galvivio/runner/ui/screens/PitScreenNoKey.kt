/*
 * A single shared function that ignores its argument and always returns null.
 */
package online.galvivio.runner.ui.screens

import kotlin.jvm.internal.Lambda

object PitScreenNoKey :
    Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}
