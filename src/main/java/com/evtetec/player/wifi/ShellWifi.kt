package com.evtetec.player.wifi

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.util.Log
import com.evtetec.player.update.AdminReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies the Wi-Fi networks from a screen profile.
 *
 * Saved networks are never removed here, even when the list no longer contains them.
 *
 * How the networks reach the device is chosen by [WifiPlan.method]: as saved networks, as Wi-Fi
 * suggestions, or not at all ("unsupported"). The outcome is reported per profile.
 */
class ShellWifi(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Applies one Wi-Fi command and returns the answer for it. */
    fun apply(body: JSONObject): String {
        // When the command cannot be parsed, the answer echoes the revision as sent, with no
        // method and no results.
        val (revision, profiles) = WifiPlan.parse(body) ?: return WifiPlan.answer(WifiPlan.MESSAGE, body.optString("revision"), null, JSONArray())
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // The method depends on whether a WifiManager exists, whether this app is device owner,
        // and the API level.
        val method = WifiPlan.method(hasWifi = wifi != null, deviceOwner = isDeviceOwner(), sdk = Build.VERSION.SDK_INT)
        val previous = ours()
        // Starts from the ids already recorded, so profiles that are not saved in this run keep
        // their earlier network id.
        val ids = previous.toMutableMap()
        val statuses = mutableMapOf<String, String>()

        when (method) {
            "unsupported" -> profiles.forEach { statuses[it.id] = "unsupported" }
            "suggestion" -> suggest(wifi!!, profiles, statuses)
            else -> {
                // The grant must come before savedNames on the next line. Without the location
                // permission on API 29 and later, savedNames returns null.
                if (method == "deviceOwner") grantLocationForSavedNetworkCheck()
                WifiPlan.steps(profiles, canAdd = true, sdk = Build.VERSION.SDK_INT, saved = savedNames(wifi!!), ours = previous).forEach { step ->
                    when (step) {
                        is WifiPlan.Step.Report -> statuses[step.profileId] = step.status
                        is WifiPlan.Step.Add -> {
                            val profile = profiles.first { it.id == step.profileId }
                            val added = runCatching { add(wifi, profile) }
                            added.exceptionOrNull()?.let {
                                Log.w(TAG, "could not add network for profile ${profile.id}: ${it.javaClass.simpleName}")
                            }
                            // A SecurityException becomes REFUSED so that addStatus can tell a
                            // refusal apart from the -1 that addNetwork returns, or that any other
                            // exception maps to here.
                            val id = added.getOrElse { if (it is SecurityException) REFUSED else -1 }
                            val refused = id == REFUSED
                            // A failed read counts as enabled.
                            val enabled = runCatching { wifi.isWifiEnabled }.getOrDefault(true)
                            val status = WifiPlan.addStatus(id, refused = refused, wifiEnabled = enabled)
                            // Only a "saved" outcome records an id. A failed add leaves any
                            // earlier id for this profile in place.
                            if (status == "saved") ids[profile.id] = id
                            statuses[profile.id] = status
                        }
                    }
                }
            }
        }

        // Writes only the keys from this run. Entries for profiles that are no longer sent stay in
        // the preferences, and CURRENT lists which ids this run reported.
        remember(method, ids, statuses)
        Log.i(TAG, "Wi-Fi revision $revision by $method: ${statuses.values.groupingBy { it }.eachCount()}")
        return WifiPlan.answer(WifiPlan.MESSAGE, revision, method, WifiPlan.results(statuses, ids, connectedNetworkId()))
    }

    /** Reports the current state without changing anything. */
    fun status(): String {
        val method = prefs.getString(METHOD, null)
        val statuses = WifiPlan.current(statuses(), prefs.getString(CURRENT, null)).toMutableMap()
        // A suggestion can be approved while nobody watches. Ask again rather than trusting a record from
        // the time the command was applied.
        if (method == "suggestion") refreshApproval(statuses)
        // A status answer carries no revision.
        return WifiPlan.answer(WifiPlan.STATUS, revision = null, method, WifiPlan.results(statuses, ours(), connectedNetworkId()))
    }

    @Suppress("DEPRECATION")
    private fun add(wifi: WifiManager, profile: WifiPlan.Profile): Int {
        val config = WifiConfiguration()
        config.SSID = WifiPlan.quotedSsid(profile.ssid)
        when (profile.security) {
            "open" -> config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            "wpa2" -> {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                config.preSharedKey = WifiPlan.preSharedKey(profile.password!!)
            }
            "wpa3" -> {
                // setSecurityParams exists from API 30. Older releases take the SAE key management
                // bit instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE)
                }
                config.preSharedKey = WifiPlan.preSharedKey(profile.password!!)
            }
        }
        val id = wifi.addNetwork(config)
        // Enables the new network without forcing a connection to it.
        if (id >= 0) wifi.enableNetwork(id, false)
        return id
    }

    private fun suggest(wifi: WifiManager, profiles: List<WifiPlan.Profile>, statuses: MutableMap<String, String>) {
        // WifiNetworkSuggestion exists from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            profiles.forEach { statuses[it.id] = "unsupported" }
            return
        }
        val suggestions = mutableListOf<Pair<String, WifiNetworkSuggestion>>()
        WifiPlan.suggestionSteps(profiles, Build.VERSION.SDK_INT).forEach { step ->
            when (step) {
                is WifiPlan.Step.Report -> statuses[step.profileId] = step.status
                is WifiPlan.Step.Add -> {
                    val profile = profiles.first { it.id == step.profileId }
                    val suggestion = runCatching {
                        WifiNetworkSuggestion.Builder()
                            .setSsid(profile.ssid)
                            .apply {
                                when (profile.security) {
                                    "wpa2" -> setWpa2Passphrase(profile.password!!)
                                    "wpa3" -> setWpa3Passphrase(profile.password!!)
                                }
                            }
                            .build()
                    }.getOrNull()
                    // A builder that throws, for example on a passphrase it rejects, fails only
                    // this profile. The others are still submitted.
                    if (suggestion != null) suggestions.add(profile.id to suggestion) else statuses[profile.id] = "failed"
                }
            }
        }
        // Nothing was built, so the platform is not called.
        if (suggestions.isEmpty()) return
        val added = runCatching { wifi.addNetworkSuggestions(suggestions.map { it.second }) }
        added.exceptionOrNull()?.let {
            // Only the exception class is logged, never the SSID or the passphrase.
            Log.w(TAG, "network suggestions refused: ${it.javaClass.simpleName}")
            // The suggestions were submitted as one batch, so a thrown call marks every one of
            // them "unsupported".
            suggestions.forEach { (id, _) -> statuses[id] = "unsupported" }
            return
        }
        val status = WifiPlan.suggestionStatus(added.getOrDefault(-1))
        // The batch shares one platform result, so every submitted profile gets the same status.
        suggestions.forEach { (id, _) -> statuses[id] = status }
        refreshApproval(statuses)
    }

    /** Replaces the suggestion statuses with the latest user decision, once one is known. */
    private fun refreshApproval(statuses: MutableMap<String, String>) {
        // The approval listener exists from API 31. Below that, statuses stay as recorded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        listenForApproval(wifi)
        // There is one process-wide decision, and it stays null until the listener has reported
        // once. It replaces every suggestion-state status at once, whatever the profile.
        val approval = approval ?: return
        for (key in statuses.keys.toList()) {
            // Only suggestion states are overwritten. "failed" and "unsupported" keep their value.
            if (statuses[key] in SUGGESTION_STATES) statuses[key] = approval
        }
    }

    /**
     * Grants ACCESS_FINE_LOCATION to this package through the device policy, so that
     * `WifiManager.getConfiguredNetworks()` may be called by [savedNames].
     * Without it, savedNames returns null.
     */
    private fun grantLocationForSavedNetworkCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Already granted: no policy call is made.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        runCatching {
            dpm.setPermissionGrantState(
                ComponentName(app, AdminReceiver::class.java),
                app.packageName,
                Manifest.permission.ACCESS_FINE_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }.onFailure { Log.w(TAG, "could not grant the saved-network check its permission: ${it.javaClass.simpleName}") }
    }

    /**
     * The SSIDs of the saved networks.
     *
     * Returns null when they cannot be read: without the location permission on API 29 and later, or when
     * the call fails.
     */
    @Suppress("DEPRECATION")
    private fun savedNames(wifi: WifiManager): Set<String>? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        return runCatching {
            // An unreadable list counts as empty, not as null. SSIDs that unquoted cannot turn
            // back into a name are dropped.
            wifi.configuredNetworks.orEmpty().mapNotNull { WifiPlan.unquoted(it.SSID) }.toSet()
        }.getOrNull()
    }

    /** The id of the network the radio is on, or null when it cannot be read. */
    @Suppress("DEPRECATION")
    private fun connectedNetworkId(): Int? = runCatching {
        (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.networkId
    }.getOrNull()

    private fun isDeviceOwner(): Boolean {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        // Without a DevicePolicyManager, this is false.
        return dpm != null && dpm.isDeviceOwnerApp(app.packageName)
    }

    /** The network ids this shell saved, by profile. */
    private fun ours(): Map<String, Int> = prefs.all
        .filterKeys { it.startsWith(NETWORK) }
        .filterValues { it is Int }
        .mapKeys { it.key.removePrefix(NETWORK) }
        .mapValues { it.value as Int }

    private fun statuses(): Map<String, String> = prefs.all
        .filterKeys { it.startsWith(STATE) }
        .filterValues { it is String }
        .mapKeys { it.key.removePrefix(STATE) }
        .mapValues { it.value as String }

    private fun remember(method: String, ids: Map<String, Int>, statuses: Map<String, String>) {
        val editor = prefs.edit()
        editor.putString(METHOD, method)
        // The ids are stored as one comma-separated list.
        editor.putString(CURRENT, statuses.keys.joinToString(","))
        ids.forEach { (profile, network) -> editor.putInt(NETWORK + profile, network) }
        statuses.forEach { (profile, status) -> editor.putString(STATE + profile, status) }
        editor.apply()
    }

    private companion object {
        const val TAG = "EvteTec"
        const val PREFS = "wifi"
        const val NETWORK = "network."
        const val STATE = "state."
        const val CURRENT = "current"
        const val METHOD = "method"

        val SUGGESTION_STATES = setOf("suggested", "awaiting-approval", "rejected")

        /** The id that stands for an addition refused with a SecurityException. */
        const val REFUSED = Int.MIN_VALUE

        @Volatile var approval: String? = null
        private var listening = false

        /** Follows what the user decided; the listener is registered at most once per process. */
        @Synchronized
        fun listenForApproval(wifi: WifiManager) {
            // On failure, listening stays false, so the next call tries to register again.
            if (listening || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            listening = runCatching {
                // The executor runs the callback on the thread that delivers it. approval is
                // @Volatile so other threads read the latest value.
                wifi.addSuggestionUserApprovalStatusListener({ it.run() }) { code ->
                    WifiPlan.approvalStatus(code)?.let { approval = it }
                }
                true
            }.getOrElse {
                Log.w(TAG, "cannot follow the suggestion approval: ${it.javaClass.simpleName}")
                false
            }
        }
    }
}
