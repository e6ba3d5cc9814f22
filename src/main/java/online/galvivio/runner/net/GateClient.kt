package online.galvivio.runner.net

import org.json.JSONException
import org.json.JSONObject

/**
 * Client for redeeming and checking the config-gate code.
 */
object GateClient {

    /** Length of new gate codes. */
    const val NEW_CODE_LEN = 7

    /** Canonicalise a typed code: trimmed, uppercased, letters and digits only. */
    fun normalizeCode(raw: String): String = raw.trim().uppercase().filter { it.isLetterOrDigit() }

    /** Read entry scarcity from [ButterRepo]. */
    fun scarcity(): Scarcity? = ButterRepo.scarcity()

    /** Redeem a config-gate code. True when the server accepts it and the gate cookie is set. */
    @Throws(JSONException::class)
    fun redeem(raw: String): Boolean {
        val code = normalizeCode(raw)
        // Checked after normalizing, so " ab-12 " becomes "AB12"; empty or over-64-character codes
        // never reach the server.
        if (code.isEmpty() || code.length > 64) return false
        val ok = ButterApi.postJson("/api/v1/gate/redeem", JSONObject().put("code", code))
            .optBoolean("ok", false)
        // An ok reply alone is not enough; the gate cookie must also be present.
        return ok && ButterApi.hasGateCookie()
    }

    /** Whether the gate is currently satisfied for this device, per the server; false on error. */
    fun statusOk(): Boolean = runCatching { ButterRepo.gateStatus() }.getOrDefault(false)
}
