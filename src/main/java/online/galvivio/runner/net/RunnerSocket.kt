package online.galvivio.runner.net

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared `/ws/runner` socket. ONE process-wide connection, resubscribed on
 * every reconnect.
 *
 * Topics: `pit.cards` + `fx` + `liveness` always, `mark:<mint>` +
 * `bars:<mint>` + `signals:<mint>` for the chart mint, and `fills` only on
 * an authed connection. Also owns the freshness watchdog that recovers
 * silently dead connections — see [startWatchdog].
 *
 * Consumers register a [Listener] and remove it when done.
 */
object RunnerSocket {
  private const val TAG = "RunnerSocket"
  private const val WS_PATH = "/api/v1/ws/runner"
  private const val MAX_BACKOFF_MS = 30_000L

  interface Listener {
    /** pit.cards frame. */
    fun onCards(data: JSONObject) {}
    /** fx frame. */
    fun onFx(data: JSONObject) {}
    /** liveness frame. */
    fun onLiveness(data: JSONObject) {}
    /** fills frame — only arrives on an authed connection. */
    fun onFills(data: JSONObject) {}
    /** mark:<mint> frame, subscribed only for the chart mint. Listeners
     *  filter by the mint they render (frames for a previous chart can
     *  still land right after a switch). */
    fun onMark(mint: String, data: JSONObject) {}
    /** bars:<mint> frame. Same mint-filtering contract as [onMark]. */
    fun onBars(mint: String, data: JSONObject) {}
    /** The socket (re)opened and resubscribed; [anon] = untokened connection. */
    fun onReady(anon: Boolean) {}
    /** The socket dropped (close/failure) — a retry follows. */
    fun onClosed(reason: String) {}
  }

  /**
   * Copy-on-write lets listeners add or remove themselves from inside a callback; addIfAbsent
   * prevents double delivery.
   */
  private val listeners = CopyOnWriteArrayList<Listener>()

  private val socket = AtomicReference<WebSocket?>(null)
  private val started = AtomicBoolean(false)
  private val connected = AtomicBoolean(false)
  private val backoffMs = AtomicLong(1_000L)
  private val connecting = AtomicBoolean(false)
  private val retryScheduled = AtomicBoolean(false)
  private val viewMints = AtomicReference<List<String>>(emptyList())
  private val baseTopics =
    AtomicReference<Set<String>>(setOf("pit.cards", "fx", "liveness"))
  private val chartMint = AtomicReference<String?>(null)
  /**
   * Counts scheduled retries, not successful opens.
   */
  private val reconnects = AtomicInteger(0)

  // Freshness watchdog: a connected socket with no inbound frame for
  // STALE_MS is treated as dead and force-closed — the reconnect loop takes
  // over from there.
  private val lastFrameAt = AtomicLong(0)
  private const val STALE_MS = 20_000L
  private val watchdogStarted = AtomicBoolean(false)
  private val droppedFromView = AtomicInteger(0)

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private fun startWatchdog() {
    // Launched once per process; stop() does not end this loop, it only idles while not started or
    // not connected.
    if (!watchdogStarted.compareAndSet(false, true)) return
    scope.launch {
      while (true) {
        delay(5_000)
        if (!started.get() || !connected.get()) continue
        val idle = SystemClock.elapsedRealtime() - lastFrameAt.get()
        // Polled every 5 s, so a silent socket is caught between 20 and about 25 s after its last
        // frame.
        if (idle > STALE_MS) {
          Log.w(TAG, "stale — no frame for ${idle / 1000}s, reconnecting")
          // Clearing the reference first means the failure callback that cancel() triggers finds
          // nothing to close; both paths reach drop(), which notifies and retries once.
          socket.getAndSet(null)?.cancel()
          drop("stale ${idle / 1000}s")
        }
      }
    }
  }

  fun addListener(l: Listener) {
    listeners.addIfAbsent(l)
  }

  fun removeListener(l: Listener) {
    listeners.remove(l)
  }

  val isConnected: Boolean get() = connected.get()

  /** Connection state snapshot for diagnostics. */
  fun snapshot(): Map<String, Any?> = mapOf(
    "connected" to connected.get(),
    "view" to viewMints.get(),
    "chart" to chartMint.get(),
    "reconnects" to reconnects.get(),
    "view_dropped" to droppedFromView.get(),
  )

  /**
   * Open the shared socket. Idempotent. Connects anonymously when no Lanvira
   * token is available.
   */
  fun start() {
    if (!started.compareAndSet(false, true)) {
      Log.i(TAG, "start ignored — already started")
      return
    }
    Log.i(TAG, "start")
    startWatchdog()
    connect()
  }

  /** Tear down. */
  fun stop() {
    // Cleared first so the close callback's drop() sees not-started and schedules no retry.
    started.set(false)
    socket.getAndSet(null)?.close(1000, "stop")
    connected.set(false)
  }

  /** Set the picklist view mints. */
  fun setView(mints: List<String>) {
    val list = mints.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // Compared after trimming and dedup, so [" A", "A", ""] equals ["A"]; order still matters.
    if (list == viewMints.get()) return
    viewMints.set(list)
    sendView()
  }

  /**
   * Open the chart channels for a mint (`bars:` + `signals:` + `mark:`),
   * closing the previous mint's when it changes. `null` closes.
   */
  fun setChart(mint: String?) {
    val next = mint?.trim()?.ifEmpty { null }
    // Stored before the socket check so a chart set while offline is picked up by resubscribe on
    // the next open.
    val prev = chartMint.getAndSet(next)
    if (prev == next) return
    val ws = socket.get() ?: return
    if (prev != null) {
      send(
        ws,
        JSONObject()
          .put("op", "unsub")
          .put(
            "topics",
            JSONArray()
              .put("bars:$prev")
              .put("signals:$prev")
              .put("mark:$prev"),
          ),
      )
    }
    if (next != null) {
      send(
        ws,
        JSONObject()
          .put("op", "sub")
          .put(
            "topics",
            JSONArray()
              .put("bars:$next")
              .put("signals:$next")
              .put("mark:$next"),
          ),
      )
    }
    // Declare the combined view so it includes the chart mint.
    if (viewMints.get().isNotEmpty()) sendView()
  }

  private fun sendView() {
    val ws = socket.get() ?: return
    // The chart mint is folded into the view, e.g. view [A, B] with chart C sends [A, B, C]; a
    // chart already in view is not repeated.
    val union = (viewMints.get() + listOfNotNull(chartMint.get())).distinct()
    val topics = JSONArray()
    for (m in union) topics.put(m)
    Log.i(TAG, "view -> ${union.size} mints (chart=${chartMint.get()?.take(6)})")
    send(ws, JSONObject().put("op", "view").put("mints", topics))
  }

  private fun send(ws: WebSocket, msg: JSONObject) {
    runCatching { ws.send(msg.toString()) }
      .onFailure { Log.w(TAG, "send failed: ${it.javaClass.simpleName}") }
  }

  private fun connect() {
    if (!started.get()) return
    scope.launch { connectNow() }
  }

  private suspend fun connectNow() {
    if (!started.get() || connected.get()) return
    // Guards against two sockets being opened at once; cleared on open or on drop.
    if (!connecting.compareAndSet(false, true)) return
    // Prefer a fresh Lanvira token; fall back to the cached access token, and
    // connect anonymously when neither is available.
    val token: String? =
      runCatching { LanviraSession.freshToken(false) }.getOrNull()
        ?: runCatching { ButterApi.lanviraAccessToken() }.getOrNull()
    if (!started.get()) {
      connecting.set(false)
      return
    }
    val req = Request.Builder().url(ButterApi.BASE.replaceFirst("http", "ws") + WS_PATH).build()
    val ws =
      ButterApi.httpClient().newWebSocket(
        req,
        object : WebSocketListener() {
          override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "open (auth=${!token.isNullOrBlank()})")
            if (!started.get()) {
              socket.compareAndSet(webSocket, null)
              webSocket.close(1000, "stop")
              return
            }
            socket.set(webSocket)
            connected.set(true)
            connecting.set(false)
            backoffMs.set(1_000L)
            // Restarts the idle clock so the watchdog measures from this open, not from the
            // previous connection's last frame.
            lastFrameAt.set(SystemClock.elapsedRealtime())
            // Auth goes out before the sub frame so it precedes it on the wire.
            if (!token.isNullOrBlank()) {
              val auth =
                JSONObject()
                  .put("op", "auth")
                  .put("type", "auth")
                  .put("token", token)
              send(webSocket, auth)
            }
            resubscribe(webSocket, anon = token.isNullOrBlank())
          }

          override fun onMessage(webSocket: WebSocket, text: String) {
            // Any inbound text counts as life, including hello, pong and frames that fail to
            // parse.
            lastFrameAt.set(SystemClock.elapsedRealtime())
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            dispatch(msg)
          }

          override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.w(TAG, "closed $code $reason")
            if (socket.get().let { it != null && it !== webSocket }) return
            drop("closed $code")
          }

          override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(
              TAG,
              "failure ${t.javaClass.simpleName}: ${t.message}" +
                " http=${response?.code}",
            )
            if (socket.get().let { it != null && it !== webSocket }) return
            drop(t.javaClass.simpleName)
          }
        },
      )
    socket.set(ws)
  }

  private fun resubscribe(ws: WebSocket, anon: Boolean) {
    val topics = JSONArray()
    // Every open sends the full topic list, since each connection is a new socket.
    for (t in baseTopics.get()) topics.put(t)
    // `fills` is subscribed only on an authed connection.
    if (!anon) topics.put("fills")
    chartMint.get()?.let {
      topics.put("bars:$it")
      topics.put("signals:$it")
      topics.put("mark:$it")
    }
    Log.i(TAG, "sub -> $topics")
    send(ws, JSONObject().put("op", "sub").put("topics", topics))
    if (viewMints.get().isNotEmpty()) sendView()
    // Listeners hear onReady only after the sub and view frames are queued.
    for (l in listeners) runCatching { l.onReady(anon) }
  }

  private fun drop(reason: String) {
    // getAndSet makes onClosed fire once per connection even when cancel and onFailure both call
    // drop(); a failed attempt that never opened notifies no one.
    val wasConnected = connected.getAndSet(false)
    socket.set(null)
    connecting.set(false)
    if (wasConnected) for (l in listeners) runCatching { l.onClosed(reason) }
    scheduleRetry()
  }

  private fun scheduleRetry() {
    if (!started.get()) return
    // At most one pending retry; the flag is cleared before reconnecting so that attempt's own
    // failure can schedule the next.
    if (!retryScheduled.compareAndSet(false, true)) return
    reconnects.incrementAndGet()
    val wait = backoffMs.get()
    // Backoff doubles per retry: 1 s, 2 s, 4 s, 8 s, 16 s, then capped at 30 s. onOpen resets it
    // to 1 s.
    backoffMs.set(minOf(wait * 2, MAX_BACKOFF_MS))
    scope.launch {
      delay(wait)
      retryScheduled.set(false)
      connectNow()
    }
  }

  /**
   * Reconnect if the socket is down and nothing is in flight; starts the
   * socket if it was never started.
   */
  fun ensureConnected() {
    if (!started.get()) {
      start()
      return
    }
    // Only act if truly disconnected and no connect is in flight.
    if (!connected.get() && !connecting.get()) {
      // A manual reconnect starts from 1 s rather than inheriting a long backoff.
      backoffMs.set(1_000L)
      Log.i(TAG, "ensureConnected — reconnecting after idle")
      scope.launch { connectNow() }
    }
  }

  private fun dispatch(msg: JSONObject) {
    // Accepts both short ("t"/"d") and long ("topic"/"data") keys; without a data object the whole
    // message is passed on.
    val topic = msg.optString("t", msg.optString("topic", ""))
    val data = msg.optJSONObject("d") ?: msg.optJSONObject("data") ?: msg
    when {
      // Each listener is isolated so one throwing callback cannot stop the others or the socket
      // reader.
      topic == "pit.cards" -> for (l in listeners) runCatching { l.onCards(data) }
      topic == "fx" -> for (l in listeners) runCatching { l.onFx(data) }
      topic == "liveness" -> for (l in listeners) runCatching { l.onLiveness(data) }
      topic == "fills" -> for (l in listeners) runCatching { l.onFills(data) }
      topic.startsWith("mark:") -> {
        val mint = topic.removePrefix("mark:")
        for (l in listeners) runCatching { l.onMark(mint, data) }
      }
      topic.startsWith("bars:") -> {
        val mint = topic.removePrefix("bars:")
        for (l in listeners) runCatching { l.onBars(mint, data) }
      }
      // signals:<mint> frames go to the shared Signals store.
      topic.startsWith("signals:") ->
        Signals.onFrame(topic.removePrefix("signals:"), data)
      topic == "view.ack" -> {
        // The server reports the view mints it dropped over its cap.
        val dropped = data.optJSONArray("dropped")?.length() ?: 0
        if (dropped > 0) {
          // Cumulative across reconnects and never reset; only the count is kept, not which mints.
          droppedFromView.addAndGet(dropped)
          Log.i(TAG, "view capped at ${data.optInt("cap")}, $dropped not ticking")
        }
      }
      topic == "hello" -> { /* ignored */ }
      topic == "pong" -> { /* ignored */ }
    }
  }
}
