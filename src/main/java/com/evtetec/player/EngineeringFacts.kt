/*
 * Builds a JSON snapshot of device state for display: the last player-reported status,
 * connectivity type and IPv4 addresses, local mute, whether this app resolves as HOME, overlay
 * permission, Xiaomi permission availability and update state. collect assembles everything and
 * delegates the nested objects to the private network and update helpers; isDefaultHome and
 * canDrawOverlays can also be called on their own. Each call reads system state afresh and caches
 * nothing. playerStatus is volatile, so a value set on another thread is seen by the next collect.
 */
package com.evtetec.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.evtetec.player.update.AppUpdater
import com.evtetec.player.update.UpdateState
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * Current device facts shown by the hidden engineering menu.
 */
object EngineeringFacts {
    /**
     * Latest player-reported facts, kept in memory only and read by [collect].
     */
    @Volatile
    var playerStatus: JSONObject? = null

    fun collect(context: Context): JSONObject {
        // Absent values are stored as JSONObject.NULL, so every key is present in the result even
        // when there is no data.
        return JSONObject()
            .put("player", playerStatus ?: JSONObject.NULL)
            .put("network", network(context))
            .put("localMute", ShellSettings.localMute(context))
            .put("defaultHome", isDefaultHome(context))
            .put("overlay", canDrawOverlays(context))
            .put("xiaomi", XiaomiPermissions.available(context))
            .put("update", update(context))
    }

    /** Device-update facts; a non-positive [UpdateState.lastAt] is reported as null. */
    private fun update(context: Context): JSONObject {
        val state = UpdateState(context)
        // instance may be null, in which case "enabled" and "deviceOwner" both report false.
        val updater = AppUpdater.instance
        return JSONObject()
            .put("enabled", updater?.enabled == true)
            .put("deviceOwner", updater?.isDeviceOwner == true)
            .put("deviceId", state.deviceId)
            .put("lastResult", state.lastResult ?: JSONObject.NULL)
            .put("lastAt", state.lastAt.takeIf { it > 0 } ?: JSONObject.NULL)
    }

    /**
     * True when this app is the resolved HOME activity.
     */
    fun isDefaultHome(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // If no default HOME is set, resolution can land on the system chooser, whose package
        // differs, so the result is false.
        val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        return resolved == context.packageName
    }

    fun canDrawOverlays(context: Context): Boolean =
        Settings.canDrawOverlays(context)

    private fun network(context: Context): JSONObject {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val active = manager?.activeNetwork
        val capabilities = manager?.getNetworkCapabilities(active)
        // Checks run in order, so a network with both ethernet and wifi transports reports
        // ethernet; a missing manager or network gives none.
        val type = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        // Each entry is an up, non-loopback interface name, a space and an IPv4 address; IPv6 is
        // dropped, and any failure while listing interfaces yields an empty array.
        val addresses = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { networkInterface ->
                    Collections.list(networkInterface.inetAddresses)
                        .filterIsInstance<Inet4Address>()
                        .map { "${networkInterface.name} ${it.hostAddress}" }
                }
        }.getOrDefault(emptyList())
        return JSONObject()
            .put("type", type)
            .put("internet", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            .put("addresses", JSONArray(addresses))
    }
}
