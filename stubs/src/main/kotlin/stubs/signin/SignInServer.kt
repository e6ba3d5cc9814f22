// Stand-in for the sign-in and wallet service, for runs and tests on this machine; not the real service.
// The SDK's calls under /api/v1/ on 127.0.0.1 (point the SDK at it with -Dlanvira.host=<baseUrl>),
// answered from what Sessions and Wallets hold. Also served: GET /oauth/authorize (the provider step
// of OAuth, redirecting back to the app), GET /apps/{appId}/embedded-wallets (a bare page for the
// SDK's WebView), and for tests GET /stub/last_code?to=<email or phone>, GET /stub/totp?secret= and
// GET /stub/token_ttl?seconds= (the lifetime of access tokens issued from then on).
package stubs.signin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class SignInServer {
    private val lock = Any()
    val sessions = Sessions()
    val wallets = Wallets()

    /** What apps/{appId} reports as embedded_wallet_config.mode. */
    var walletMode = "user-controlled-server-wallets-only"

    /** Names of the analytics events received, oldest first. */
    val analyticsEvents = ArrayList<String>()

    private var server: EmbeddedServer<*, *>? = null

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    class Req(
        val method: String,
        val path: String,
        val q: Map<String, List<String>>,
        val body: JSONObject,
        val header: (String) -> String?,
    ) {
        val bearer: String?
            get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)

        fun q1(k: String) = q[k]?.firstOrNull()
    }

    class Res(val body: String, val code: Int = 200, val type: ContentType = ContentType.Application.Json, val location: String? = null)

    /** The last one-time code sent to an email address or phone number (login, update or SMS MFA). */
    fun lastCode(destination: String): String? = synchronized(lock) { sessions.lastCode(destination) }

    /** The current TOTP code for a Base32 secret as mfa/totp/init returns it. */
    fun totpCode(secretBase32: String): String {
        val clean = secretBase32.uppercase().filter { it in 'A'..'Z' || it in '2'..'7' }
        var buf = 0
        var bits = 0
        val out = java.io.ByteArrayOutputStream()
        for (c in clean) {
            buf = (buf shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
            bits += 5
            if (bits >= 8) {
                out.write((buf shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return totp(out.toByteArray(), System.currentTimeMillis() / 1000 / 30)
    }

    private fun ok(o: JSONObject) = Res(o.toString())

    private fun signed(r: Req, path: String) =
        SignedRequest(r.method, path, r.body, r.header, listOfNotNull(r.header("Host")?.let { "http://$it" }, baseUrl))

    private val loginPaths = setOf("passwordless", "passwordless_sms", "siwe", "siws", "oauth", "custom_jwt_account", "passkeys")

    private fun api(r: Req, p: String): Res {
        val s = p.split('/')
        val m = r.method
        fun user() = sessions.authed(r.bearer).first
        val appId = r.header("lanvira-app-id") ?: ""
        return when {
            // sign-in
            m == "POST" && (p == "passwordless/init" || p == "passwordless_sms/init") -> ok(sessions.initOtp(s[0], r.body))
            m == "POST" && (p == "siwe/init" || p == "siws/init") -> ok(sessions.walletNonce(s[0], r.body))
            m == "POST" && p == "oauth/init" -> ok(sessions.oauthInit(r.body, baseUrl))
            m == "POST" && p == "passkeys/register/init" -> ok(sessions.passkeyRegistrationOptions(r.body, null))
            m == "POST" && p == "passkeys/link/init" -> ok(sessions.passkeyRegistrationOptions(r.body, user()))
            m == "POST" && p == "passkeys/authenticate/init" -> ok(sessions.passkeyAuthenticationOptions(r.body, emptyList()))
            m == "POST" && p == "passkeys/register" ->
                throw SignInError(400, "passkey_verification_unavailable", "This stand-in cannot verify passkey credentials")
            m == "POST" && s.size == 2 && s[0] in loginPaths && s[1] == "authenticate" -> ok(sessions.authenticate(s[0], r.body, appId))
            m == "POST" && s.size == 2 && s[0] in loginPaths && s[1] == "link" -> ok(sessions.link(user(), s[0], r.body))
            m == "POST" && s.size == 2 && s[0] in loginPaths && s[1] == "unlink" -> ok(sessions.unlink(user(), s[0], r.body))
            m == "POST" && s.size == 2 && s[0] in loginPaths && s[1] == "update" -> ok(sessions.update(user(), s[0], r.body))
            m == "POST" && s.size == 2 && s[0] in loginPaths && s[1] == "transfer" -> ok(sessions.transfer(user(), s[0], r.body))

            // sessions
            m == "POST" && p == "sessions" -> ok(sessions.refresh(r.body))
            m == "POST" && p == "sessions/logout" -> ok(sessions.logout(sessions.authed(r.bearer, allowExpired = true).second))
            m == "GET" && p == "users/me" -> sessions.authed(r.bearer).let { (u, ss) -> ok(sessions.me(u, ss)) }

            // MFA
            m == "POST" && p == "mfa/sms/init" -> ok(sessions.smsMfaInit(user(), r.body, r.header("lanvira-mfa-token")))
            m == "POST" && p == "mfa/sms/enroll" -> ok(sessions.smsMfaEnroll(user(), r.body))
            m == "POST" && p == "mfa/sms/verify" -> ok(sessions.smsMfaVerify(user(), r.body))
            m == "POST" && p == "mfa/sms/unenroll" -> ok(sessions.smsMfaUnenroll(user(), r.header("lanvira-mfa-token")))
            m == "POST" && p == "mfa/totp/init" -> ok(sessions.totpInit(user(), r.header("lanvira-mfa-token")))
            m == "POST" && p == "mfa/totp/enroll" -> ok(sessions.totpEnroll(user(), r.body))
            m == "POST" && p == "mfa/totp/verify" -> ok(sessions.totpVerify(user(), r.body))
            m == "POST" && p == "mfa/totp/unenroll" -> ok(sessions.totpUnenroll(user(), r.header("lanvira-mfa-token")))
            m == "POST" && p == "mfa/passkeys/init" -> user().let { u -> ok(sessions.passkeyAuthenticationOptions(r.body, u.passkeyMfa)) }
            m == "POST" && p == "mfa/passkeys/verify" ->
                throw SignInError(400, "passkey_verification_unavailable", "This stand-in cannot verify passkey credentials")
            m == "POST" && p == "mfa/passkeys/enroll" -> ok(sessions.passkeyMfaEnroll(user(), r.body, r.header("lanvira-mfa-token")))

            // app config and analytics
            m == "GET" && s.size == 2 && s[0] == "apps" -> ok(JSONObject().put("id", s[1]).put("name", "Stand-in app")
                .put("embedded_wallet_config", JSONObject().put("mode", walletMode)))
            m == "POST" && p == "analytics_events" -> {
                analyticsEvents.add(r.body.optString("event_name"))
                ok(JSONObject())
            }

            // wallets
            m == "POST" && p == "wallets" -> ok(wallets.create(user(), r.body))
            m == "POST" && p == "wallets/authenticate" -> ok(wallets.authenticate(user(), r.body, r.bearer))
            m == "GET" && s.size == 2 && s[0] == "wallets" -> ok(wallets.get(user(), s[1]))
            m == "PATCH" && s.size == 2 && s[0] == "wallets" -> ok(wallets.update(user(), s[1], signed(r, p)))
            m == "POST" && s.size == 3 && s[0] == "wallets" && s[2] == "rpc" -> ok(wallets.rpc(user(), s[1], signed(r, p)))
            m == "GET" && s.size == 3 && s[0] == "wallets" && s[2] == "transactions" -> ok(wallets.transactions(user(), s[1], r.q))

            else -> throw SignInError(404, "not_found", "no route $m /api/v1/$p")
        }
    }

    /** Answers one request. */
    fun dispatch(r: Req): Res = synchronized(lock) {
        try {
            val p = r.path.trim('/')
            val s = p.split('/')
            when {
                p.startsWith("api/v1/") -> api(r, p.removePrefix("api/v1/"))
                r.method == "GET" && p == "oauth/authorize" ->
                    sessions.oauthAuthorize(r.q.mapValues { it.value.first() }).let { Res("", 302, ContentType.Text.Plain, it) }
                r.method == "GET" && s.size == 3 && s[0] == "apps" && s[2] == "embedded-wallets" -> Res(
                    "<!doctype html><html><head><meta charset=\"utf-8\"><title>Embedded wallets</title></head><body></body></html>",
                    type = ContentType.Text.Html,
                )
                r.method == "GET" && p == "stub/last_code" -> {
                    val to = r.q1("to") ?: ""
                    val code = sessions.lastCode(to) ?: throw SignInError(404, "not_found", "no code was sent to $to")
                    ok(JSONObject().put("to", to).put("code", code))
                }
                r.method == "GET" && p == "stub/totp" -> ok(JSONObject().put("code", totpCode(r.q1("secret") ?: "")))
                r.method == "GET" && p == "stub/token_ttl" -> {
                    sessions.accessTokenTtlSeconds = r.q1("seconds")?.toLongOrNull() ?: throw SignInError(400, "invalid_data", "seconds is required")
                    ok(JSONObject().put("seconds", sessions.accessTokenTtlSeconds))
                }
                else -> throw SignInError(404, "not_found", "no route ${r.method} ${r.path}")
            }
        } catch (e: SignInError) {
            Res(e.body().toString(), e.status)
        } catch (e: Exception) {
            Res(SignInError(400, "bad_request", e.message ?: e.javaClass.simpleName).body().toString(), 400)
        }
    }

    fun start(port: Int = 0): SignInServer {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                route("{...}") { handle { serve(call) } }
            }
        }
        s.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    private suspend fun serve(call: ApplicationCall) {
        val text = call.receiveText()
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
        val res = if (body == null) {
            Res(SignInError(400, "bad_json", "the body is not a JSON object").body().toString(), 400)
        } else {
            val headers = call.request.headers
            dispatch(
                Req(
                    method = call.request.httpMethod.value,
                    path = call.request.path(),
                    q = call.request.queryParameters.entries().associate { it.key to it.value },
                    body = body,
                    header = { headers[it] },
                )
            )
        }
        res.location?.let { call.response.header("Location", it) }
        call.respondText(res.body, res.type, HttpStatusCode.fromValue(res.code))
    }

    fun stop() {
        server?.stop(100, 500)
        server = null
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8791
    val s = SignInServer().start(port)
    println("sign-in service stand-in on ${s.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    Thread.currentThread().join()
}
