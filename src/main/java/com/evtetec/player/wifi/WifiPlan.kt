package com.evtetec.player.wifi

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure Wi-Fi policy: collection/profile validation, the add strategy per security mode,
 * status reporting, and the agent answer.
 */
object WifiPlan {
    /** Hard cap on profiles per collection; an oversized set is rejected whole. */
    const val MAX_PROFILES = 10
    const val MESSAGE = "wifiProfiles"
    const val STATUS = "wifiStatus"
    const val CAPABILITY = "wifiConfig.v1"

    /** One desired network. `password` is null exactly for `open`; a 64-hex PSK is a raw pre-shared key. */
    class Profile(val id: String, val ssid: String, val security: String, val password: String?) {
        /**
         * Omits the ssid and the password so that logging a profile does not print the secret.
         */
        override fun toString(): String = "Profile($id, $security)"
    }

    /** Planned action per profile: either an add to attempt, or a status to report without touching the radio. */
    sealed class Step {
        abstract val profileId: String
        data class Add(override val profileId: String) : Step()
        data class Report(override val profileId: String, val status: String) : Step()
    }

    /**
     * Parses and validates a `wifiProfiles` body. Returns the revision and the profiles in
     * collection order, or null if anything is off: missing revision, > [MAX_PROFILES], a bad
     * id/ssid, an unknown security, or an inconsistent secret (open XOR password-carrying).
     */
    fun parse(body: JSONObject): Pair<String, List<Profile>>? {
        // optString gives an empty string for a missing key, so this also rejects an absent
        // revision.
        val revision = body.optString("revision")
        if (revision.isEmpty()) return null
        val raw = body.optJSONArray("profiles") ?: return null
        // Rejected before any entry is read, so nothing from an oversized set is applied.
        if (raw.length() > MAX_PROFILES) return null
        val profiles = ArrayList<Profile>(MAX_PROFILES)
        for (i in 0 until raw.length()) {
            val entry = raw.optJSONObject(i) ?: return null
            val id = entry.optString("id")
            if (id.isEmpty()) return null
            val ssid = entry.optString("ssid")
            if (ssid.isEmpty()) return null
            val security = entry.optString("security")
            if (security != "wpa2" && security != "wpa3" && security != "open") return null
            // isNull is true for both a missing key and JSON null, so either yields a null
            // password.
            val password = if (entry.isNull("password")) null else entry.optString("password")
            // Open must carry no password and wpa2/wpa3 must carry one; an empty-string password
            // still counts as present.
            if ((security == "open") != (password == null)) return null
            profiles += Profile(id, ssid, security, password)
        }
        return revision to profiles
    }

    /**
     * Plans one step per profile, in order. Already-held profiles are reported `saved` and their
     * add is never re-issued.
     */
    fun steps(
        profiles: List<Profile>,
        canAdd: Boolean,
        sdk: Int,
        saved: Set<String>?,
        ours: Map<String, Int>,
    ): List<Step> = profiles.map { p ->
        when {
            // Checked first, so a profile we already hold reports saved even when adding is
            // impossible or WPA3 is unsupported.
            ours.containsKey(p.id) -> Step.Report(p.id, "saved")
            // A null saved set means the saved networks could not be read, so the exists check
            // below cannot run.
            !canAdd || saved == null -> Step.Report(p.id, "unsupported")
            // WPA3 needs API 29+.
            p.security == "wpa3" && sdk < 29 -> Step.Report(p.id, "unsupported")
            // The SSID is already saved on the device and is left untouched.
            p.ssid in saved -> Step.Report(p.id, "exists")
            else -> Step.Add(p.id)
        }
    }

    /** Pure suggestion policy. Outcomes already known locally are reported without API calls. */
    fun suggestionSteps(profiles: List<Profile>, sdk: Int): List<Step> = profiles.map { p ->
        when {
            // WPA3 needs API 29+.
            p.security == "wpa3" && sdk < 29 -> Step.Report(p.id, "unsupported")
            // Raw 64-hex PSKs are not offered as suggestions.
            p.password != null && Regex("^[0-9a-fA-F]{64}$").matches(p.password) -> Step.Report(p.id, "unsupported")
            else -> Step.Add(p.id)
        }
    }

    /** The immediate result returned by a suggestion operation. */
    fun suggestionStatus(code: Int): String = when (code) {
        0, 3 -> "suggested"
        2 -> "rejected"
        else -> "failed"
    }

    /** Late broadcast approval status mapping; unknown codes yield null. */
    fun approvalStatus(code: Int): String? = when (code) {
        1 -> "awaiting-approval"
        2, 4 -> "suggested"
        3 -> "rejected"
        else -> null
    }

    /** Wraps the SSID in double quotes. */
    fun quotedSsid(ssid: String): String = "\"" + ssid + "\""

    /** Formats a PSK: quote a passphrase, send a 64-hex raw PSK unchanged. */
    fun preSharedKey(password: String): String =
        if (Regex("^[0-9a-fA-F]{64}$").matches(password)) password else "\"" + password + "\""

    /** Normalises `WifiInfo.getSSID()` for comparison with a profile SSID. */
    fun unquoted(ssid: String?): String? = ssid?.removeSurrounding("\"")

    /** The current desired set is authoritative: only statuses whose ids appear in the
     * comma-separated [current] list are kept; a null list keeps all of them. */
    fun current(statuses: Map<String, String>, current: String?): Map<String, String> =
        if (current == null) {
            statuses
        } else {
            // For example, "a,,b" keeps ids a and b, while an empty string keeps no statuses at
            // all.
            val ids = current.split(",").filter { it.isNotEmpty() }.toSet()
            statuses.filterKeys { it in ids }
        }

    /** Builds the `wifiStatus` results in map order; a profile's status flips to `connected`
     * when the device's current network is one of ours. */
    fun results(statuses: Map<String, String>, ours: Map<String, Int>, connectedNetworkId: Int?): JSONArray {
        val results = JSONArray()
        for ((profileId, status) in statuses) {
            // Negative ids never match, so a stored negative value cannot be reported as
            // connected.
            val reported = if (connectedNetworkId != null && connectedNetworkId >= 0 && ours[profileId] == connectedNetworkId) "connected" else status
            results.put(JSONObject().put("profileId", profileId).put("status", reported))
        }
        return results
    }

    /** The `wifiStatus` answer body; `method`/`revision` are omitted when null. */
    fun answer(type: String, revision: String?, method: String?, results: JSONArray): String {
        val body = JSONObject().put("type", type)
        if (revision != null) body.put("revision", revision)
        if (method != null) body.put("method", method)
        return body.put("results", results).toString()
    }

    /**
     * How the profiles can be applied on this device: `deviceOwner` when privileged,
     * `suggestion` from API 29, otherwise `app`; `unsupported` without Wi-Fi.
     */
    fun method(hasWifi: Boolean, deviceOwner: Boolean, sdk: Int): String = when {
        !hasWifi -> "unsupported"
        // Checked before the SDK level, so a privileged device uses deviceOwner even on API 29 and
        // above.
        deviceOwner -> "deviceOwner"
        sdk >= 29 -> "suggestion"
        else -> "app"
    }

    /**
     * Maps the `WifiManager.addNetwork` result to a status.
     */
    fun addStatus(id: Int, refused: Boolean, wifiEnabled: Boolean): String = when {
        // A refusal wins over any returned id.
        refused -> "unsupported"
        id >= 0 -> "saved"
        // Only a failed add is blamed on Wi-Fi being off.
        !wifiEnabled -> "wifi-off"
        else -> "failed"
    }
}
