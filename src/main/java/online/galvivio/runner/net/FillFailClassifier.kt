/*
 * Turns a raw fill failure, either backend JSON or plain text, into a short code, a coarse action
 * and a sentence for the user. extractCode is the shared first step. classify and displayReason
 * call it and then also scan the lowercased raw text, so a keyword counts wherever it appears. No
 * state is kept between calls.
 */
package online.galvivio.runner.net

import org.json.JSONObject

object FillFailClassifier {

    /** Pull a short machine code from a raw failure (backend JSON or plain text). */
    fun extractCode(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.isBlank()) return null
        // Plain text is only scanned for known keywords. delegation_not_armed is tested before
        // not_armed because it contains it.
        if (!t.startsWith("{") && !t.startsWith("[")) {
            val lower = t.lowercase()
            return when {
                lower.contains("exceeded_slippage") -> "exceeded_slippage"
                lower.contains("delegation_not_armed") -> "delegation_not_armed"
                lower.contains("not_armed") || lower.contains("need_browser_arm") -> "not_armed"
                else -> null
            }
        }
        // Any parse failure yields null through getOrNull, including text starting with a bracket,
        // which JSONObject rejects.
        return runCatching {
            val o = JSONObject(t)
            var code: String? = null
            val detail = o.opt("detail")
            when (detail) {
                is JSONObject -> {
                    // A blank value or the literal "null" counts as absent. detail.error wins over
                    // detail.data.error.
                    code = detail.optString("error").takeUnless { it.isBlank() || it == "null" }
                        ?: detail.optJSONObject("data")?.optString("error")
                            ?.takeUnless { it.isBlank() || it == "null" }
                }
                is String -> if (detail.isNotBlank()) code = detail
            }
            // If detail gives nothing, the top-level error is tried first, then why.
            if (code == null) {
                code = o.optString("error").takeUnless { it.isBlank() || it == "null" }
                    ?: o.optString("why").takeUnless { it.isBlank() || it == "null" }
            }
            code
        }.getOrNull()?.takeUnless { it.isBlank() }
    }

    /** Classify a raw fill failure into a coarse action. */
    fun classify(raw: String?): FillFailAction {
        val code = extractCode(raw)?.lowercase().orEmpty()
        // Joining the code and the raw text lets a keyword match through either one.
        val low = code + " " + (raw ?: "").lowercase()
        // Delegation isn't admitted → only way up is the one-tap popup.
        if ("sign in" in low || "grant one-tap" in low) return FillFailAction.ARM
        if ("need_browser_arm" in low || "not_armed" in low) return FillFailAction.ARM
        if ("delegation_not_armed" in low) return FillFailAction.ARM
        if ("not armed" in low) return FillFailAction.ARM
        if ("one-tap" in low && ("arm" in low || "grant" in low)) return FillFailAction.ARM
        if ("insufficient" in low || "underfund" in low || "not enough" in low) return FillFailAction.ARM
        if ("exceeded_slippage" in low || "slippage" in low) return FillFailAction.RETRY
        if ("6001" in low || "6004" in low) return FillFailAction.RETRY
        if ("custom program error" in low) return FillFailAction.RETRY
        if ("price impact" in low) return FillFailAction.RETRY
        // Anything unmatched falls through to PIT, including null or blank input.
        return FillFailAction.PIT
    }

    /** Human sentence explaining why the order missed. */
    fun displayReason(raw: String?): String {
        val r = raw?.trim().orEmpty()
        if (r.isBlank()) return "Order never landed."
        val code = extractCode(r)?.lowercase().orEmpty()
        val low = r.lowercase()
        return when {
            code == "exceeded_slippage" || "exceeded_slippage" in low ||
                ("slippage" in low && "exceed" in low) ->
                "Price moved past slippage before the swap landed. TRY AGAIN — coin is moving."
            code == "delegation_not_armed" || "delegation_not_armed" in low ||
                code == "not_armed" || "need_browser_arm" in low || "not_armed" in low ->
                "One-tap isn't armed. Open FEED THE STASH and tap GRANT ONE-TAP."
            // A short code is shown with spaces for underscores, e.g. route_not_found becomes
            // "route not found".
            code.isNotBlank() && code.length in 3..48 && !code.contains('{') ->
                code.replace('_', ' ')
            r.startsWith("{") -> extractCode(r)?.replace('_', ' ')
                ?: "Order rejected by the pool. TRY AGAIN."
            // Long plain text is cut to 117 characters plus an ellipsis.
            r.length > 120 -> r.take(117) + "…"
            else -> r
        }
    }
}
