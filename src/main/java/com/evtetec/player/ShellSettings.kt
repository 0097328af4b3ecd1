package com.evtetec.player

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

object ShellSettings {

    const val EXTRA_PLAYER_URL = "playerUrl"
    private const val PREFS = "shell"
    private const val KEY_PLAYER_URL = "playerUrl"

    /**
     * The local box-mute state, kept as its own flag.
     */
    private const val KEY_LOCAL_MUTE = "localMute"

    /**
     * Reads false until a value has been stored.
     */
    fun localMute(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_LOCAL_MUTE, false)

    fun setLocalMute(context: Context, muted: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LOCAL_MUTE, muted)
            .apply()
    }

    /**
     * The last applied reboot request id, persisted so the replay
     * guard survives process death. Written synchronously.
     */
    fun rebootStore(context: Context): RebootRequests.Store =
        object : RebootRequests.Store {
            // Holds the application context, so the store does not keep the passed context alive.
            private val prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            override fun last(): String? = prefs.getString(KEY_REBOOT_REQUEST, null)

            // commit() writes synchronously and returns whether the write succeeded, unlike
            // apply() elsewhere, so the caller knows if the id was persisted.
            override fun remember(requestId: String): Boolean =
                prefs.edit().putString(KEY_REBOOT_REQUEST, requestId).commit()
        }

    private const val KEY_REBOOT_REQUEST = "rebootRequestId"

    /**
     * The shell diagnostics log, an append-only JSONL file in
     * app-private storage that survives process death.
     */
    private const val SHELL_LOG_FILE = "shell-log.jsonl"

    fun shellLogFile(context: Context): ShellLog.Storage =
        object : ShellLog.Storage {
            private val file = File(
                context.applicationContext.filesDir,
                SHELL_LOG_FILE
            )

            // Null tells "no log yet" apart from an empty log.
            override fun read(): String? =
                if (file.exists()) file.readText() else null

            override fun append(line: String) {
                // appendText adds no newline, so each line must carry its own terminator to keep
                // the file valid JSONL.
                file.appendText(line)
            }

            override fun replace(text: String) {
                // Write to a temp file and rename it over the log;
                // fall back to a direct write if the rename fails.
                val tmp = File(file.parentFile, "${SHELL_LOG_FILE}.tmp")
                tmp.writeText(text)
                if (!tmp.renameTo(file)) file.writeText(text)
            }
        }

    fun playerUrl(context: Context, intent: Intent?): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val intentCandidate = intent?.getStringExtra(EXTRA_PLAYER_URL)

        val selectedUrl = PlayerUrl.pick(
            intentCandidate,
            prefs.getString(KEY_PLAYER_URL, null),
            "https://player.example/",
            false
        )

        // A supplied intent URL that was not the one picked is only logged; the choice itself
        // belongs to PlayerUrl.pick.
        if (intentCandidate != null && intentCandidate != selectedUrl) {
            Log.w("EvteTec", "player URL override rejected: $intentCandidate")
        }

        // The picked URL is stored on every call, so it becomes the stored candidate on the next
        // start; apply() writes asynchronously.
        prefs.edit().putString(KEY_PLAYER_URL, selectedUrl).apply()
        return selectedUrl
    }
}
