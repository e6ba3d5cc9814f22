// Stand-in for the sign-in and wallet service, for runs and tests on this machine; not the real service.
// Users, their linked accounts and MFA methods, one-time codes, SIWE/SIWS nonces, the OAuth round
// trip, sessions (HS256 access tokens and refresh tokens), linking, unlinking, updating and
// transferring accounts. Everything is kept in memory.
package stubs.signin

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** An answer other than 2xx, sent as `{code, error, data?}`. */
class SignInError(val status: Int, val code: String, message: String, val data: JSONObject? = null) : Exception(message) {
    fun body(): JSONObject = JSONObject().put("code", code).put("error", message).also { b -> data?.let { b.put("data", it) } }
}

/** A linked account: [key] says whose it is (e.g. "email:a@b.c"), [json] is what the SDK reads. */
class Linked(val key: String, val json: JSONObject)

class User(val id: String, val createdAt: Long) {
    val accounts = ArrayList<Linked>()
    var smsMfaPhone: String? = null
    var smsMfaAt = 0L
    var totpSecret: ByteArray? = null
    var totpAt = 0L
    var pendingTotp: ByteArray? = null
    val passkeyMfa = LinkedHashSet<String>()
    var passkeyMfaAt = 0L

    fun hasMfa() = smsMfaPhone != null || totpSecret != null || passkeyMfa.isNotEmpty()

    fun find(key: String) = accounts.firstOrNull { it.key == key }
}

class Session(val id: String, val userId: String, val appId: String) {
    var ended = false
}

/** What a login, link or transfer body proves: the account, and how to use up its code or nonce. */
private class Proof(val key: String, val account: JSONObject, val consume: () -> Unit, val userInfo: JSONObject? = null)

private class Code(val code: String, val expiresAt: Long)

private class OAuthStart(val provider: String, val redirectTo: String, val challenge: String, val state: String, val expiresAt: Long)

private class OAuthGrant(val start: OAuthStart, val subject: String, val profile: JSONObject, val expiresAt: Long)

private class Transfer(val toUser: String, val fromUser: String, val key: String, val path: String)

class Sessions {
    /** Lifetime of access tokens; the SDK refreshes a token that expires within 60 s. */
    var accessTokenTtlSeconds = 3600L

    val users = LinkedHashMap<String, User>()
    private val jwt = Hs256(randomBytes(32))
    private val codes = HashMap<String, Code>()
    private val lastCodes = HashMap<String, String>()
    private val nonces = HashMap<String, Long>()
    private val oauthStarts = HashMap<String, OAuthStart>()
    private val oauthGrants = HashMap<String, OAuthGrant>()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, String>()
    private val mfaTokens = HashMap<String, Pair<String, Long>>()
    private val transfers = HashMap<String, Transfer>()

    private fun now() = System.currentTimeMillis()

    private fun sec() = now() / 1000

    private fun bad(code: String, message: String): Nothing = throw SignInError(400, code, message)

    private fun JSONObject.req(k: String): String = optString(k).ifEmpty { bad("invalid_data", "$k is required") }

    private fun email(s: String) = s.trim().lowercase()

    private fun phone(s: String) = s.filter { it.isDigit() || it == '+' }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---- one-time codes

    /** The last code sent to an email address or phone number, for any purpose. */
    fun lastCode(destination: String): String? =
        lastCodes[destination] ?: lastCodes[email(destination)] ?: lastCodes[phone(destination)]

    private fun sendCode(purpose: String, dest: String): String {
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes["$purpose|$dest"] = Code(code, now() + 10 * 60_000)
        lastCodes[dest] = code
        return code
    }

    /** Checks a code and returns what uses it up; a wrong or stale code is refused. */
    private fun checkCode(purpose: String, dest: String, code: String): () -> Unit {
        val c = codes["$purpose|$dest"]
        if (c == null || c.expiresAt < now() || c.code != code.trim()) bad("invalid_credentials", "Invalid or expired verification code")
        return { codes.remove("$purpose|$dest") }
    }

    fun initOtp(path: String, body: JSONObject): JSONObject {
        when (path) {
            "passwordless" -> sendCode("login", email(body.req("email")))
            "passwordless_sms" -> sendCode("login", phone(body.req("phoneNumber")))
            else -> throw SignInError(404, "not_found", "no init for $path")
        }
        return JSONObject().put("success", true)
    }

    // ---- SIWE / SIWS

    fun walletNonce(kind: String, body: JSONObject): JSONObject {
        val address = body.req("address")
        val nonce = randomId(20)
        val norm = if (kind == "siwe") address.lowercase() else address
        nonces["$kind|$norm|$nonce"] = now() + 10 * 60_000
        return JSONObject().put("nonce", nonce).put("address", address).put("expires_at", (now() + 10 * 60_000) / 1000)
    }

    private fun messageField(message: String, name: String) =
        message.lines().firstOrNull { it.startsWith("$name: ") }?.removePrefix("$name: ")?.trim()

    private fun useNonce(kind: String, address: String, message: String): () -> Unit {
        val nonce = messageField(message, "Nonce") ?: bad("invalid_message", "the message carries no nonce")
        val key = "$kind|$address|$nonce"
        val exp = nonces[key]
        if (exp == null || exp < now()) bad("invalid_nonce", "The nonce was not issued for this address or has expired")
        return { nonces.remove(key) }
    }

    private fun siwe(body: JSONObject): Proof {
        val message = body.req("message")
        val address = message.lines().getOrNull(1)?.trim() ?: bad("invalid_message", "no address in the message")
        val sig = runCatching { hexBytes(body.req("signature")) }.getOrNull() ?: bad("invalid_signature", "signature is not hex")
        val signer = Secp256k1.recoverAddress(personalMessageHash(message.toByteArray()), sig)
        if (signer == null || "0x" + signer.hex() != address.lowercase()) bad("invalid_signature", "The signature does not match the address")
        val consume = useNonce("siwe", address.lowercase(), message)
        val chain = body.optString("chainId").ifEmpty { messageField(message, "Chain ID") ?: "1" }
        val acct = stamp(JSONObject().put("type", "wallet").put("id", JSONObject.NULL).put("address", checksumAddress(signer))
            .put("chain_type", "ethereum").put("chain_id", if (':' in chain) chain else "eip155:$chain")
            .put("wallet_client_type", body.optString("walletClientType").ifEmpty { null } ?: JSONObject.NULL)
            .put("connector_type", body.optString("connectorType").ifEmpty { null } ?: JSONObject.NULL)
            .put("recovery_method", JSONObject.NULL).put("wallet_index", JSONObject.NULL).put("imported", false))
        return Proof("wallet:ethereum:${address.lowercase()}", acct, consume)
    }

    private fun siws(body: JSONObject): Proof {
        val message = body.req("message")
        val address = message.lines().getOrNull(1)?.trim() ?: bad("invalid_message", "no address in the message")
        val pub = base58Decode(address) ?: bad("invalid_message", "the address is not base58")
        val s = body.req("signature")
        val sigs = listOfNotNull(base58Decode(s), runCatching { java.util.Base64.getDecoder().decode(s) }.getOrNull(),
            runCatching { hexBytes(s) }.getOrNull())
        if (sigs.none { ed25519Verify(pub, message.toByteArray(), it) }) bad("invalid_signature", "The signature does not match the address")
        val consume = useNonce("siws", address, message)
        val acct = stamp(JSONObject().put("type", "wallet").put("id", JSONObject.NULL).put("address", address)
            .put("chain_type", "solana").put("chain_id", JSONObject.NULL)
            .put("wallet_client_type", body.optString("walletClientType").ifEmpty { null } ?: JSONObject.NULL)
            .put("connector_type", body.optString("connectorType").ifEmpty { null } ?: JSONObject.NULL)
            .put("recovery_method", JSONObject.NULL).put("wallet_index", JSONObject.NULL).put("imported", false))
        return Proof("wallet:solana:$address", acct, consume)
    }

    // ---- OAuth

    private val providers = setOf("google", "twitter", "discord", "telegram")

    fun oauthInit(body: JSONObject, baseUrl: String): JSONObject {
        val provider = body.req("provider")
        if (provider !in providers) bad("unsupported_provider", "unsupported provider $provider")
        val start = OAuthStart(provider, body.req("redirect_to"), body.req("code_challenge"), body.req("state_code"), now() + 10 * 60_000)
        oauthStarts[start.state] = start
        return JSONObject().put("url", "$baseUrl/oauth/authorize?provider=$provider&state=${enc(start.state)}&redirect_to=${enc(start.redirectTo)}")
    }

    /**
     * The provider's consent page, answered at once: the redirect back to the app with a code and
     * the state. Query parameters subject, email, name and username pick the provider account.
     */
    fun oauthAuthorize(q: Map<String, String>): String {
        val start = oauthStarts.remove(q["state"] ?: "")?.takeIf { it.expiresAt >= now() }
            ?: bad("invalid_state", "unknown or expired OAuth state")
        val p = start.provider
        val subject = q["subject"] ?: "$p-user-1"
        val username = q["username"] ?: subject.replace('-', '_')
        val profile = JSONObject().put("subject", subject).put("email", q["email"] ?: "$subject@$p.example")
            .put("name", q["name"] ?: "Stand-in ${p.replaceFirstChar { it.uppercase() }} User").put("username", username)
        val code = randomId(32)
        oauthGrants[code] = OAuthGrant(start, subject, profile, now() + 10 * 60_000)
        val sep = if ('?' in start.redirectTo) '&' else '?'
        return "${start.redirectTo}${sep}lanvira_oauth_code=$code&lanvira_oauth_state=${enc(start.state)}"
    }

    private fun oauth(body: JSONObject): Proof {
        val code = body.req("authorization_code")
        val g = oauthGrants[code]?.takeIf { it.expiresAt >= now() } ?: bad("invalid_credentials", "Invalid or expired authorization code")
        if (g.start.state != body.req("state_code")) bad("invalid_credentials", "The state does not match the authorization code")
        if (b64url(sha256(body.req("code_verifier").toByteArray(Charsets.US_ASCII))) != g.start.challenge) {
            bad("invalid_credentials", "The code verifier does not match the code challenge")
        }
        val pr = g.profile
        val acct = when (g.start.provider) {
            "google" -> JSONObject().put("type", "google_oauth").put("subject", g.subject).put("email", pr.getString("email"))
                .put("name", pr.getString("name"))
            "discord" -> JSONObject().put("type", "discord_oauth").put("subject", g.subject).put("username", pr.getString("username"))
                .put("email", pr.getString("email"))
            "twitter" -> JSONObject().put("type", "twitter_oauth").put("subject", g.subject).put("username", pr.getString("username"))
                .put("name", pr.getString("name")).put("email", JSONObject.NULL).put("profile_picture_url", JSONObject.NULL)
            else -> JSONObject().put("type", "telegram").put("telegram_user_id", g.subject)
                .put("first_name", pr.getString("name").substringBefore(' ')).put("last_name", pr.getString("name").substringAfter(' '))
                .put("username", pr.getString("username")).put("photo_url", JSONObject.NULL)
        }
        return Proof("oauth:${g.start.provider}:${g.subject}", stamp(acct), { oauthGrants.remove(code) }, pr)
    }

    // ---- proofs

    private fun stamp(o: JSONObject): JSONObject {
        val t = sec()
        return o.put("verified_at", t).put("first_verified_at", t).put("latest_verified_at", t)
    }

    private fun proof(path: String, body: JSONObject): Proof = when (path) {
        "passwordless" -> {
            val e = email(body.req("email"))
            Proof("email:$e", stamp(JSONObject().put("type", "email").put("address", e)), checkCode("login", e, body.req("code")))
        }
        "passwordless_sms" -> {
            val p = phone(body.req("phoneNumber"))
            Proof("phone:$p", stamp(JSONObject().put("type", "phone").put("phoneNumber", p).put("number", p)),
                checkCode("login", p, body.req("code")))
        }
        "siwe" -> siwe(body)
        "siws" -> siws(body)
        "oauth" -> oauth(body)
        "custom_jwt_account" -> {
            val claims = jwtClaims(body.req("token")) ?: bad("invalid_credentials", "The token is not a JWT")
            val sub = claims.optString("sub").ifEmpty { bad("invalid_credentials", "The token has no sub") }
            if (claims.has("exp") && claims.optLong("exp") < sec()) bad("invalid_credentials", "The token has expired")
            Proof("custom:$sub", stamp(JSONObject().put("type", "custom_auth").put("custom_user_id", sub)), {})
        }
        "passkeys" -> bad("passkey_verification_unavailable", "This stand-in cannot verify passkey credentials")
        else -> throw SignInError(404, "not_found", "unknown login method $path")
    }

    private fun ownerOf(key: String): User? = users.values.firstOrNull { u -> u.find(key) != null }

    // ---- users and sessions

    fun newUser(): User = User("user_" + randomId(24), now()).also { users[it.id] = it }

    fun mfaMethods(u: User): JSONArray {
        val a = JSONArray()
        if (u.smsMfaPhone != null) a.put(JSONObject().put("type", "sms").put("verified_at", u.smsMfaAt))
        if (u.totpSecret != null) a.put(JSONObject().put("type", "totp").put("verified_at", u.totpAt))
        if (u.passkeyMfa.isNotEmpty()) a.put(JSONObject().put("type", "passkey").put("verified_at", u.passkeyMfaAt))
        return a
    }

    fun userJson(u: User): JSONObject = JSONObject().put("id", u.id).put("created_at", u.createdAt / 1000)
        .put("linked_accounts", JSONArray(u.accounts.map { it.json })).put("mfa_methods", mfaMethods(u))
        .put("has_accepted_terms", false).put("is_guest", false)

    private fun accessToken(u: User, s: Session): String {
        val t = sec()
        return jwt.sign(JSONObject().put("sid", s.id).put("sub", u.id).put("iss", "stand-in").put("aud", s.appId)
            .put("iat", t).put("exp", t + accessTokenTtlSeconds))
    }

    private fun identityToken(u: User, s: Session): String {
        val t = sec()
        return jwt.sign(JSONObject().put("sub", u.id).put("iss", "stand-in").put("aud", s.appId).put("iat", t)
            .put("exp", t + 36_000).put("linked_accounts", JSONArray(u.accounts.map { it.json }).toString()))
    }

    private fun sessionBody(u: User, s: Session, isNew: Boolean = false): JSONObject {
        val refresh = randomId(48)
        refreshTokens[refresh] = s.id
        return JSONObject().put("user", userJson(u)).put("token", accessToken(u, s)).put("refresh_token", refresh)
            .put("identity_token", identityToken(u, s)).put("session_update_action", "set").put("is_new_user", isNew)
    }

    fun authenticate(path: String, body: JSONObject, appId: String): JSONObject {
        val p = proof(path, body)
        var user = ownerOf(p.key)
        val isNew = user == null
        if (user == null) {
            user = newUser()
            user.accounts.add(Linked(p.key, p.account))
        } else {
            user.find(p.key)?.json?.put("latest_verified_at", sec())
        }
        p.consume()
        val s = Session(randomId(24), user.id, appId)
        sessions[s.id] = s
        return sessionBody(user, s, isNew)
    }

    /** The user and session of a Bearer token; [allowExpired] for calls that may come with a stale one. */
    fun authed(bearer: String?, allowExpired: Boolean = false): Pair<User, Session> {
        val claims = bearer?.let { jwt.verify(it) } ?: throw SignInError(401, "invalid_auth_token", "Missing or invalid access token")
        if (!allowExpired && claims.optLong("exp") < sec()) throw SignInError(401, "invalid_auth_token", "The access token has expired")
        val s = sessions[claims.optString("sid")]?.takeIf { !it.ended }
            ?: throw SignInError(401, "invalid_auth_token", "The session has ended")
        val u = users[s.userId] ?: throw SignInError(401, "invalid_auth_token", "Unknown user")
        return u to s
    }

    fun refresh(body: JSONObject): JSONObject {
        val sid = refreshTokens[body.optString("refresh_token")]
        val s = sid?.let { sessions[it] }?.takeIf { !it.ended }
            ?: throw SignInError(401, "invalid_refresh_token", "The refresh token is not valid")
        val u = users[s.userId] ?: throw SignInError(401, "invalid_refresh_token", "Unknown user")
        return sessionBody(u, s)
    }

    fun logout(s: Session): JSONObject {
        s.ended = true
        refreshTokens.values.removeAll { it == s.id }
        return JSONObject()
    }

    fun me(u: User, s: Session): JSONObject = JSONObject().put("user", userJson(u)).put("identity_token", identityToken(u, s))

    // ---- link, unlink, update, transfer

    fun link(u: User, path: String, body: JSONObject): JSONObject {
        val p = proof(path, body)
        val owner = ownerOf(p.key)
        if (owner != null && owner !== u) {
            val nonce = randomId(24)
            transfers[nonce] = Transfer(u.id, owner.id, p.key, path)
            val embedded = owner.accounts.firstOrNull { it.json.optString("wallet_client_type") == "lanvira" }?.json?.optString("address")
            val data = JSONObject().put("nonce", nonce).put("subject", p.key.substringAfter(':'))
                .put("otherUser", JSONObject().put("embeddedWalletAddress", embedded ?: JSONObject.NULL)
                    .put("farcasterEmbeddedAddress", JSONObject.NULL).put("oAuthUserInfo", p.userInfo ?: JSONObject.NULL))
                .put("account", JSONObject().put("displayName", p.key.substringAfterLast(':')))
            throw SignInError(400, "account_transfer_required", "This account is linked to another user", data)
        }
        if (owner == null) u.accounts.add(Linked(p.key, p.account))
        p.consume()
        return userJson(u)
    }

    fun transfer(u: User, path: String, body: JSONObject): JSONObject {
        val t = transfers[body.optString("nonce")]
        if (t == null || t.toUser != u.id || t.path != path) bad("invalid_nonce", "No transfer is pending for this nonce")
        val p = proof(path, body)
        if (p.key != t.key) bad("invalid_credentials", "The proof is for another account than the pending transfer")
        val from = users[t.fromUser]
        val moved = from?.find(p.key)
        from?.accounts?.remove(moved)
        if (u.find(p.key) == null) u.accounts.add(Linked(p.key, moved?.json ?: p.account))
        transfers.remove(body.optString("nonce"))
        p.consume()
        return userJson(u)
    }

    fun unlink(u: User, path: String, body: JSONObject): JSONObject {
        val key = when (path) {
            "passwordless" -> "email:" + email(body.req("address"))
            "passwordless_sms" -> "phone:" + phone(body.req("phoneNumber"))
            "siwe" -> "wallet:ethereum:" + body.req("address").lowercase()
            "siws" -> "wallet:solana:" + body.req("address")
            "oauth" -> "oauth:${body.req("provider")}:${body.req("subject")}"
            "passkeys" -> "passkey:" + body.req("credential_id")
            else -> throw SignInError(404, "not_found", "unknown account type $path")
        }
        val acct = u.find(key) ?: bad("account_not_found", "The account is not linked to this user")
        u.accounts.remove(acct)
        if (path == "passkeys") u.passkeyMfa.remove(body.req("credential_id"))
        return userJson(u)
    }

    fun update(u: User, suffix: String, body: JSONObject): JSONObject {
        val oldKey: String
        val newKey: String
        val acct: JSONObject
        val consume: () -> Unit
        when (suffix) {
            "passwordless" -> {
                val new = email(body.req("newAddress"))
                oldKey = "email:" + email(body.req("oldAddress"))
                newKey = "email:$new"
                acct = stamp(JSONObject().put("type", "email").put("address", new))
                consume = checkCode("login", new, body.req("code"))
            }
            "passwordless_sms" -> {
                val new = phone(body.req("new_phone_number"))
                oldKey = "phone:" + phone(body.req("old_phone_number"))
                newKey = "phone:$new"
                acct = stamp(JSONObject().put("type", "phone").put("phoneNumber", new).put("number", new))
                consume = checkCode("login", new, body.req("code"))
            }
            else -> throw SignInError(404, "not_found", "no update for $suffix")
        }
        val i = u.accounts.indexOfFirst { it.key == oldKey }
        if (i < 0) bad("account_not_found", "The old account is not linked to this user")
        val owner = ownerOf(newKey)
        if (owner != null && owner !== u) bad("account_already_linked", "The new account belongs to another user")
        u.accounts[i] = Linked(newKey, acct)
        consume()
        return userJson(u)
    }

    // ---- MFA

    private fun mfaTokenOk(u: User, token: String?): Boolean =
        mfaTokens[token ?: ""]?.let { it.first == u.id && it.second >= now() } == true

    /** Changing MFA needs a fresh MFA verification once the user has a method. */
    private fun requireMfa(u: User, token: String?) {
        if (u.hasMfa() && !mfaTokenOk(u, token)) throw SignInError(403, "missing_or_invalid_mfa", "MFA verification is required")
    }

    private fun issueMfaToken(u: User): JSONObject {
        val t = randomId(40)
        mfaTokens[t] = u.id to now() + 10 * 60_000
        return JSONObject().put("token", t)
    }

    fun smsMfaInit(u: User, body: JSONObject, mfaToken: String?): JSONObject {
        when (body.optString("action")) {
            "enroll" -> {
                requireMfa(u, mfaToken)
                sendCode("mfa", phone(body.req("phone_number")))
            }
            "verify" -> sendCode("mfa", u.smsMfaPhone ?: bad("mfa_not_enrolled", "SMS is not an MFA method of this user"))
            else -> bad("invalid_data", "action must be enroll or verify")
        }
        return JSONObject().put("success", true)
    }

    fun smsMfaEnroll(u: User, body: JSONObject): JSONObject {
        val p = phone(body.req("phone_number"))
        checkCode("mfa", p, body.req("code")).invoke()
        u.smsMfaPhone = p
        u.smsMfaAt = sec()
        return userJson(u)
    }

    fun smsMfaVerify(u: User, body: JSONObject): JSONObject {
        val p = u.smsMfaPhone ?: bad("mfa_not_enrolled", "SMS is not an MFA method of this user")
        checkCode("mfa", p, body.req("code")).invoke()
        return issueMfaToken(u)
    }

    fun smsMfaUnenroll(u: User, mfaToken: String?): JSONObject {
        if (!mfaTokenOk(u, mfaToken)) throw SignInError(403, "missing_or_invalid_mfa", "MFA verification is required")
        u.smsMfaPhone = null
        return userJson(u)
    }

    fun totpInit(u: User, mfaToken: String?): JSONObject {
        requireMfa(u, mfaToken)
        val secret = randomBytes(20)
        u.pendingTotp = secret
        val label = enc("Stand-in:" + (u.accounts.firstOrNull()?.key?.substringAfterLast(':') ?: u.id))
        return JSONObject().put("secret", base32(secret))
            .put("auth_url", "otpauth://totp/$label?secret=${base32(secret)}&issuer=Stand-in&algorithm=SHA1&digits=6&period=30")
    }

    fun totpEnroll(u: User, body: JSONObject): JSONObject {
        val secret = u.pendingTotp ?: bad("mfa_not_initialized", "Call mfa/totp/init first")
        if (!totpMatches(secret, body.req("code"), now())) bad("invalid_credentials", "Invalid TOTP code")
        u.totpSecret = secret
        u.totpAt = sec()
        u.pendingTotp = null
        return userJson(u)
    }

    fun totpVerify(u: User, body: JSONObject): JSONObject {
        val secret = u.totpSecret ?: bad("mfa_not_enrolled", "TOTP is not an MFA method of this user")
        if (!totpMatches(secret, body.req("code"), now())) bad("invalid_credentials", "Invalid TOTP code")
        return issueMfaToken(u)
    }

    fun totpUnenroll(u: User, mfaToken: String?): JSONObject {
        if (!mfaTokenOk(u, mfaToken)) throw SignInError(403, "missing_or_invalid_mfa", "MFA verification is required")
        u.totpSecret = null
        return userJson(u)
    }

    fun passkeyMfaEnroll(u: User, body: JSONObject, mfaToken: String?): JSONObject {
        requireMfa(u, mfaToken)
        val ids = body.optJSONArray("credential_ids") ?: JSONArray()
        val list = (0 until ids.length()).map { ids.getString(it) }
        for (id in list) if (u.find("passkey:$id") == null) bad("account_not_found", "No passkey $id is linked to this user")
        u.passkeyMfa.clear()
        u.passkeyMfa.addAll(list)
        u.passkeyMfaAt = sec()
        for (a in u.accounts) if (a.key.startsWith("passkey:")) a.json.put("enrolled_in_mfa", a.key.removePrefix("passkey:") in list)
        return userJson(u)
    }

    // ---- passkey options (the credential checks themselves are not served)

    fun passkeyRegistrationOptions(body: JSONObject, u: User?): JSONObject {
        val rp = body.optString("relying_party").ifEmpty { "localhost" }
        val name = u?.accounts?.firstOrNull()?.key?.substringAfterLast(':') ?: ""
        return JSONObject().put("options", JSONObject().put("challenge", b64url(randomBytes(32)))
            .put("rp", JSONObject().put("id", rp).put("name", rp))
            .put("user", JSONObject().put("id", b64url((u?.id ?: randomId(24)).toByteArray())).put("name", name).put("display_name", name))
            .put("pub_key_cred_params", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7))
                .put(JSONObject().put("type", "public-key").put("alg", -257)))
            .put("timeout", 60000).put("attestation", "none")
            .put("authenticator_selection", JSONObject().put("resident_key", "required").put("require_resident_key", true)
                .put("user_verification", "required"))
            .put("exclude_credentials", JSONArray(u?.accounts.orEmpty().filter { it.key.startsWith("passkey:") }.map {
                JSONObject().put("id", it.key.removePrefix("passkey:")).put("type", "public-key")
            })))
    }

    fun passkeyAuthenticationOptions(body: JSONObject, allow: Collection<String>): JSONObject =
        JSONObject().put("options", JSONObject().put("challenge", b64url(randomBytes(32)))
            .put("rp_id", body.optString("relying_party").ifEmpty { "localhost" }).put("timeout", 60000)
            .put("user_verification", "required")
            .put("allow_credentials", JSONArray(allow.map { JSONObject().put("id", it).put("type", "public-key") })))
}
