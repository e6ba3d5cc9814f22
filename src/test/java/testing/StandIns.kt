package testing

import android.os.Looper
import java.io.File
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import online.galvivio.runner.analytics.Track
import online.galvivio.runner.data.InterruptQueue
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.OutcomeLatch
import online.galvivio.runner.data.RunResultIntent
import online.galvivio.runner.data.TokenNames
import online.galvivio.runner.data.WakeIntent
import online.galvivio.runner.net.BarsRepo
import online.galvivio.runner.net.FillJob
import online.galvivio.runner.net.FillsFeed
import online.galvivio.runner.net.GateNames
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.MigrationsWatch
import online.galvivio.runner.net.OfferMapper
import online.galvivio.runner.net.PitFeed
import online.galvivio.runner.net.PositionsSync
import online.galvivio.runner.net.RunnerSocket
import online.galvivio.runner.net.Signals
import online.galvivio.runner.net.WhoWatch
import online.galvivio.runner.ui.components.SheetUp
import org.json.JSONObject
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox

/**
 * Launches the stand-ins in stubs/ as their own process, once per test JVM (a system property keeps the address
 * across Robolectric's sandboxes), and points the app and the SDK at them.
 */
object StandIns {
    /** The app server stand-in is told the sign-in stand-in's origin, to read the user's embedded wallets there. */
    val appServer: String get() = launch("stub.appserver", "stubs.appserver.AppServerKt", signIn)
    val signIn: String get() = launch("stub.signin", "stubs.signin.SignInServerKt")

    /** Points the settings at both stand-ins; call before the app or the SDK starts. */
    fun use() {
        System.setProperty("runner.server", appServer)
        System.setProperty("lanvira.host", signIn)
        if (System.getProperty("runner.lanvira.appId") == null) System.setProperty("runner.lanvira.appId", "runner-app")
        if (System.getProperty("runner.lanvira.appClientId") == null) System.setProperty("runner.lanvira.appClientId", "runner-android")
        if (System.getProperty("runner.lanvira.signerId") == null) System.setProperty("runner.lanvira.signerId", "runner-server-signer")
    }

    /** POSTs [body] to one of the app server stand-in's controls (`stub/price`, `stub/deposit`); its HTTP status. */
    fun control(path: String, body: JSONObject): Int {
        val c = URL("$appServer/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return c.responseCode
    }

    @Synchronized
    private fun launch(key: String, mainClass: String, vararg args: String): String {
        System.getProperty(key)?.let { return it }
        val target = File("../stubs/target")
        val cp = File(target, "classes").path + File.pathSeparator + File(target, "runtime-classpath.txt").readText().trim()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", cp, mainClass, "0", *args).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        val url = generateSequence { out.readLine() }.first { " on http://" in it }.substringAfter(" on ").trim()
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        System.setProperty(key, url)
        return url
    }
}

/** Robolectric, with the stand-ins running and the settings pointing at them before the app is created. */
class StandInRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    init {
        StandIns.use()
    }

    /**
     * Each test starts as a new process would. Robolectric keeps its sandbox, and with it the app's process-wide
     * objects, from test to test: the Application this test creates makes the app's SDK anew, and then [NewProcess]
     * drops what an earlier test left in the others.
     */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val newProcess = sandbox.bootstrappedClass<Any>(NewProcess::class.java)
        newProcess.getMethod("dropSdk").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // Once the sandbox's main looper (FillJob's dispatcher) and the Application's stores are in place.
        newProcess.getMethod("clear").invoke(null)
    }
}

/**
 * The app's process-wide state as a new process has it: none of an earlier test's runs, fills, missing-run streaks,
 * queued interrupts, market caches or open socket (whose `fills` carry that test's user).
 */
object NewProcess {
    /** Before the Application is created, so that it makes the app's SDK anew. */
    @JvmStatic
    fun dropSdk() = set(LanviraSession, "sdk" to null, "token" to null)

    @JvmStatic
    fun clear() {
        FillJob.reset()
        RunnerSocket.removeListener(FillsFeed)
        RunnerSocket.stop()
        set(RunnerSocket, "viewMints" to emptyList<String>(), "chartMint" to null, "backoffMs" to 1_000L)
        empty(LocalRuns, "_open", "_closed", "_closedOrder", "_closedAt")
        set(LocalRuns, "useMockSeed" to false)
        empty(PositionsSync, "rearmAttempts", "rearmNextAtMs", "sellPushedAt", "missingStreak")
        set(FillsFeed, "nudged" to false)
        empty(OutcomeLatch, "claimed")
        empty(InterruptQueue, "q")
        set(InterruptQueue, "lastDrainAtMs" to 0L, "lastFillAtMs" to 0L)
        set(WakeIntent, "_target" to null)
        set(RunResultIntent, "_target" to null)
        listOf(PitFeed.rev, PitFeed.close, PitFeed.mcap, PitFeed.holders).forEach { it.clear() }
        set(PitFeed, "_fxSol" to null)
        Signals.byMint.clear()
        Signals.rev.value = 0
        set(OfferMapper, "lastActivePairs" to null, "lastSeasonLabel" to null, "lastRatsRacing" to null)
        empty(OfferMapper, "formCache")
        empty(BarsRepo, "cache")
        set(GateNames, "cache" to emptyMap<String, String>(), "fetchedAtMs" to 0L)
        empty(MigrationsWatch, "seen")
        set(WhoWatch, "lastBoard" to emptyList<Any>())
        empty(TokenNames, "mem")
        set(TokenNames, "loaded" to false)
        empty(Track, "exitSeen")
        set(Track, "screen" to "")
        SheetUp.up.value = false
        Class.forName("online.galvivio.runner.ui.screens.TopUpSheetKt").getDeclaredField("pxUsd")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /** Empties [owner]'s collections and maps [names]. */
    private fun empty(owner: Any, vararg names: String) = names.forEach {
        when (val held = field(owner, it).get(owner)) {
            is MutableMap<*, *> -> held.clear()
            else -> (held as MutableCollection<*>).clear()
        }
    }

    /** Sets [owner]'s fields: a `var` itself, a state flow or an atomic through its value. */
    private fun set(owner: Any, vararg values: Pair<String, Any?>) = values.forEach { (name, value) ->
        val f = field(owner, name)
        @Suppress("UNCHECKED_CAST")
        when (val held = f.get(owner)) {
            is MutableStateFlow<*> -> (held as MutableStateFlow<Any?>).value = value
            is AtomicBoolean -> held.set(value as Boolean)
            is AtomicLong -> held.set(value as Long)
            is AtomicReference<*> -> (held as AtomicReference<Any?>).set(value)
            else -> f.set(owner, value)
        }
    }
}

/**
 * Runs [block] off the main thread while the test thread turns the main looper, so that code which hops to
 * Dispatchers.Main (the SDK, the app's screens) can finish under Robolectric.
 */
fun <T> awaitMain(timeoutMs: Long = 20_000, block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    val end = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // What the block posted to the main thread last (a state it set, say) lands before the caller reads it.
    shadowOf(Looper.getMainLooper()).idle()
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return job.getCompleted()
}
