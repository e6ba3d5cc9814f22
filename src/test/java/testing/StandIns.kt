package testing

import android.os.Looper
import java.io.File
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import online.galvivio.runner.net.LanviraSession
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

    /** Each test starts as a new process would: the Application this test creates makes the app's SDK anew. */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val session = sandbox.bootstrappedClass<Any>(LanviraSession::class.java)
        for (field in listOf("sdk", "token")) {
            session.getDeclaredField(field).apply { isAccessible = true }.set(session.getField("INSTANCE").get(null), null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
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
