package com.evtetec.player.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.evtetec.player.ShellLog
import java.util.UUID

/** Persistent state of the update subsystem: stable device id + last update result. */
class UpdateState(context: Context) {
    private val prefs = context.getSharedPreferences("evtetec-update", Context.MODE_PRIVATE)

    /** Stable random id, generated once and then kept in preferences. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(KEY_DEVICE, it).apply() }

    val lastResult: String? get() = prefs.getString(KEY_RESULT, null)
    /**
     * The value is 0 until the first record call. After that it is wall-clock milliseconds.
     */
    val lastAt: Long get() = prefs.getLong(KEY_AT, 0)

    /** Persists the result with its time and also logs it. */
    fun record(result: String) {
        Log.i(TAG, result)
        // "failed" is matched case-sensitively and "error" in any case. Any other result is logged
        // as info.
        val level = if (result.contains("failed") || result.contains("error", ignoreCase = true)) "warn" else "info"
        ShellLog.record(level, "update: $result")
        prefs.edit().putString(KEY_RESULT, result).putLong(KEY_AT, System.currentTimeMillis()).apply()
    }

    companion object {
        const val TAG = "EvteTecUpdate"
        private const val KEY_DEVICE = "deviceId"
        private const val KEY_RESULT = "lastResult"
        private const val KEY_AT = "lastAt"
    }
}
