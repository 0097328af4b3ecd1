package com.evtetec.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import org.json.JSONObject

/**
 * The `network` message: the box reports what it is connected with and
 * how good that link is. An absent reading is a null field, never a
 * fabricated value.
 */
object ShellNetwork {

    const val MESSAGE = "network"
    const val CAPABILITY = "network.v1"

    /**
     * RSSI to display bars (four levels), rounded down: -55 dBm and
     * stronger = 4 bars, -100 dBm and weaker = 0.
     */
    fun bars(rssi: Int): Int = when {
        // Between the bounds, integer division rounds down: -70 dBm gives 30*4/45 = 2 bars and -56
        // dBm gives 176/45 = 3, so the result always stays in 0..4.
        rssi <= -100 -> 0
        rssi >= -55 -> 4
        else -> (rssi + 100) * 4 / 45
    }

    /**
     * The one `network` snapshot answer. [type] is null when no
     * network is available; for wifi, [rssi] (dBm) drives `bars` and
     * [linkMbps] is the negotiated rate when known; non-wifi links
     * carry only their type. A missing part is omitted, not invented.
     */
    fun answer(type: String?, rssi: Int?, linkMbps: Int?): String {
        // With no network, the report is JSON null rather than an empty object.
        if (type == null) {
            return JSONObject()
                .put("type", MESSAGE)
                .put("report", JSONObject.NULL)
                .toString()
        }
        val report = JSONObject().put("type", type)
        if (type == "wifi") {
            // A reading outside -126..-1 drops both rssi and bars, so bars is never derived from
            // an implausible value.
            if (rssi != null && rssi in -126..-1) {
                report.put("rssi", rssi).put("bars", bars(rssi))
            }
            // A zero or negative link speed counts as unknown and is omitted.
            if (linkMbps != null && linkMbps > 0) {
                report.put("linkMbps", linkMbps)
            }
        }
        return JSONObject().put("type", MESSAGE).put("report", report).toString()
    }

    /**
     * Read the active network from the system services. Everything is
     * best-effort behind `runCatching`: a failure or a missing service
     * produces the null report or omitted fields, never a crash.
     */
    fun read(context: Context): String {
        val type = runCatching { activeType(context) }.getOrNull()
        // Null and non-wifi types skip the WifiManager query, since rssi and link speed are only
        // reported for wifi.
        if (type != "wifi") return answer(type, null, null)
        val wifi = runCatching {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                as? WifiManager)?.connectionInfo
        }.getOrNull()
        return answer(type, wifi?.rssi, wifi?.linkSpeed)
    }

    /**
     * The transport of the active network in the display vocabulary of
     * the protocol, or null when there is none.
     */
    private fun activeType(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return null
        val network = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null
        return when {
            // Order matters: a network with several transports reports the first match, so wifi
            // wins over ethernet and ethernet over cellular.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }
}
