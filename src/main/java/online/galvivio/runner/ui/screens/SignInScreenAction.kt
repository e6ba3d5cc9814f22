/*
 * Holds the sign-in action's state as fields and passes all of them to signInScreenLambda when
 * invoked, returning that result. Because it implements () -> Any?, it can be used wherever a
 * no-argument lambda is expected.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.galvivio.runner.net.LanviraSession

class SignInScreenAction(val flag: Boolean, val sendingCode: MutableState<Boolean>, val scope: CoroutineScope, val note: MutableState<String?>, val err: MutableState<String>, val verifying: MutableState<Boolean>, val onAuthed: (LanviraSession.Snapshot) -> Unit) : () -> Any? {
  override fun invoke(): Any? {
    return signInScreenLambda(flag, sendingCode, scope, note, err, verifying, onAuthed)
  }
}
