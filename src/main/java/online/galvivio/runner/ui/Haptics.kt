/*
 * Gives short haptic cues: a keyboard-tap feedback through a view, or one-shot and waveform pulses
 * on the device vibrator, which is looked up on each call and skipped when null.
 */
package online.galvivio.runner.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic feedback helpers: a light view tap, a heavy pulse and a win pattern. */
object Haptics {
    fun light(view: View?) {
        view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    fun heavy(context: Context) {
        vibrator(context)?.vibrate(
            VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE),
        )
    }

    fun win(context: Context) {
        // Timings alternate off and on in milliseconds: no delay, buzz 35, pause 40, buzz 55;
        // repeat index -1 plays it once.
        vibrator(context)?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0L, 35L, 40L, 55L), -1),
        )
    }

    fun loss(context: Context) {
        heavy(context)
    }

    private fun vibrator(context: Context): Vibrator? {
        // Android 12 and later reach the vibrator through VibratorManager; older releases use the
        // deprecated service name.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}
