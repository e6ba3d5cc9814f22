package online.galvivio.runner.net

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Blocking JSON client for the app server. The origin is the `runner.server` system property;
 * requests carry the stored cookies (the gate cookie among them) and the Lanvira Bearer token.
 * A non-2xx answer throws [ApiException] with the raw body.
 */
object ButterApi {
    val BASE: String = System.getProperty("runner.server", "https://tradehub.example").trimEnd('/')

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    private var prefs: SharedPreferences? = null

    // Cookies survive restarts, so a redeemed gate stays redeemed.
    private val jar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val kept = loadForRequest(url).filter { old -> cookies.none { it.name == old.name } }
            prefs?.edit()?.putStringSet("cookies", (kept + cookies).map { it.toString() }.toSet())?.apply()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            prefs?.getStringSet("cookies", null).orEmpty().mapNotNull { Cookie.parse(url, it) }
                .filter { it.expiresAt > System.currentTimeMillis() }
    }

    private val client = OkHttpClient.Builder()
        .cookieJar(jar)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val longClient = client.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("butter_api", Context.MODE_PRIVATE)
    }

    fun httpClient(): OkHttpClient = client

    fun hasGateCookie(): Boolean = jar.loadForRequest(BASE.toHttpUrl()).any { it.name.contains("gate") }

    fun lanviraAccessToken(): String? = LanviraSession.token

    fun hasLanviraToken(): Boolean = !lanviraAccessToken().isNullOrBlank()

    fun getJson(path: String): JSONObject = call(client, "GET", path, null)
    fun postJson(path: String, body: JSONObject): JSONObject = call(client, "POST", path, body)
    fun putJson(path: String, body: JSONObject): JSONObject = call(client, "PUT", path, body)
    fun deleteJson(path: String): JSONObject = call(client, "DELETE", path, null)
    fun getJsonLong(path: String): JSONObject = call(longClient, "GET", path, null)
    fun postJsonLong(path: String, body: JSONObject): JSONObject = call(longClient, "POST", path, body)

    private fun call(c: OkHttpClient, method: String, path: String, body: JSONObject?): JSONObject {
        val req = Request.Builder().url(BASE + path).method(method, body?.toString()?.toRequestBody(JSON_TYPE))
        lanviraAccessToken()?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer $it") }
        c.newCall(req.build()).execute().use { r ->
            val text = r.body.string()
            if (!r.isSuccessful) throw ApiException(r.code, text)
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }
}
