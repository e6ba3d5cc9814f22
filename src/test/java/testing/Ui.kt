package testing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import online.galvivio.runner.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Drives the app's Compose screens under Robolectric as a user would: reads, taps, types, waits. */
class Ui(val activity: Activity) {
    companion object {
        /** Starts [intent]'s activity with frames paced by the clock, so endless animations can't hold the looper. */
        fun <A : Activity> start(type: Class<A>, intent: Intent): Ui {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            rebindComposeDispatchers()
            stopScreens()
            return Ui(Robolectric.buildActivity(type, intent).setup().get())
        }

        /** Starts MainActivity at [route] (one of nav/Routes.kt, filled) and lets its first frames attach the Compose view. */
        fun open(route: String, idleMs: Long = 1000): Ui = start(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("demo_route", route)).also { it.idle(idleMs) }

        /**
         * Screens that earlier tests of this JVM started stay composed, and each would act on what this test sets (a
         * wake or a result hands itself out once) and keep polling: their recomposers are stopped.
         */
        fun stopScreens() = Recomposer.runningRecomposers.value.forEach {
            (it.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(it) as Recomposer).cancel()
        }

        /**
         * Compose keeps its main-thread dispatchers (and the frame clock in them) in statics bound to the Choreographer
         * of the first test; Robolectric gives each test a new one, so from the second test on no frame would reach
         * Compose. Points them at this test's Choreographer.
         */
        private fun rebindComposeDispatchers() {
            val type = AndroidUiDispatcher::class.java
            @Suppress("UNCHECKED_CAST")
            val current = type.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<CoroutineContext>
            for (context in listOf(AndroidUiDispatcher.Main, current.get())) {
                val d = context[ContinuationInterceptor] as AndroidUiDispatcher
                for ((owner, o) in listOf(type to d, AndroidUiFrameClock::class.java to d.frameClock)) {
                    owner.getDeclaredField("choreographer").apply { isAccessible = true }.set(o, Choreographer.getInstance())
                }
                for (flag in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch")) {
                    type.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(d, false)
                }
            }
        }
    }

    private fun find(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun root(): ViewRootForTest = find(activity.window.decorView) ?: error("no Compose view")

    fun nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text, config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))

    /** Every text on the screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Lets time pass: the main looper's clock and, for the network, the wall clock. Robolectric's window is never
     * app-visible, so its frames draw nothing, and Compose lays out what changed in place only in its draw pass: each
     * step lays the content out as that pass would.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        var left = ms
        do {
            val step = minOf(left, 50)
            Thread.sleep(step / 2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            find(activity.window.decorView)?.measureAndLayoutForTest()
            left -= step
        } while (left > 0)
    }

    fun find(text: String): SemanticsNode? = nodes().firstOrNull { n -> n.texts().any { text in it } }

    fun waitFor(text: String, timeoutMs: Long = 15_000): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            find(text)?.let { return it }
            check(System.currentTimeMillis() < end) { "no \"$text\" on screen: ${texts()}" }
            idle(100)
        }
    }

    fun has(text: String): Boolean = find(text) != null

    /** Lets time pass until [ok] holds; fails, naming [what], after [timeoutMs]. */
    fun until(what: String, timeoutMs: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) { check(System.currentTimeMillis() < end) { "never: $what; screen: ${texts()}" }; idle(200) }
    }

    /** Taps the node that shows [text]: its click action where it has one, else a touch at its centre. */
    fun tap(text: String) {
        val node = waitFor(text)
        val click = node.config.getOrNull(SemanticsActions.OnClick)?.action
        if (click != null) click() else touch(node, holdMs = 0)
        idle()
    }

    /** Presses and holds the node that shows [text] for [holdMs]. */
    fun hold(text: String, holdMs: Long) = touch(waitFor(text), holdMs)

    private fun touch(node: SemanticsNode, holdMs: Long) {
        val view = root().view
        val at = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        val end = System.currentTimeMillis() + holdMs
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        idle(holdMs.coerceAtLeast(16))
        // Compose times a long press on the wall clock, not on the looper's: the press lasts [holdMs] of each.
        while (System.currentTimeMillis() < end) idle(16)
        val up = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, at.x, at.y, 0))
        idle()
    }

    /** Types [value] into the editable field that shows [current] (its text or placeholder). */
    fun type(current: String, value: String) {
        val node = nodes().firstOrNull { n -> SemanticsActions.SetText in n.config && n.texts().any { current in it } }
            ?: nodes().first { SemanticsActions.SetText in it.config }
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
