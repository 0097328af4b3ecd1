package com.evtetec.player

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the shell itself did, as timestamped events. The list is trimmed to [MAX_EVENTS] and
 * [MAX_AGE_MS] on every read and whenever the file is rewritten.
 */
class ShellLog(
    private val file: Storage,
    private val clock: () -> Long,
) {
    /** The parsed file, held so that a new event is appended instead of rewriting the whole file. */
    private var events: MutableList<JSONObject>? = null

    /** Extra fields are stored alongside the message. */
    @Synchronized
    fun record(level: String, message: String, fields: Map<String, Any> = emptyMap()) {
        try {
            val event = JSONObject()
                .put("at", iso(clock()))
                .put("level", level)
                .put("type", "shell")
                .put("message", message.take(MAX_MESSAGE))
            for ((key, value) in fields) event.put(key, value)
            // The list stays in memory after the first read; lines that did not parse are dropped
            // at the next rewrite.
            val existing = loaded()
            existing.add(event)
            // With 2000 and 100, the file grows to 2101 events before trim cuts it back to at most
            // 2000.
            if (existing.size > MAX_EVENTS + TRIM_SLACK) {
                trim(existing)
                // The slack means the file is rewritten only about every hundred events.
                file.replace(existing.joinToString("") { "$it\n" })
            } else {
                // One line onto the end instead of the whole file again.
                file.append("$event\n")
            }
        } catch (_: Exception) {
            // Logging failures are ignored.
        }
    }

    @Synchronized
    fun since(since: String): JSONArray {
        val out = JSONArray()
        try {
            val existing = loaded()
            trim(existing)
            // Comparing strings works because iso gives fixed-width UTC text, so text order
            // matches time order; since must use the same format.
            for (event in existing) if (event.optString("at") >= since) out.put(event)
        } catch (_: Exception) {
            // A failed read answers with what was collected so far.
        }
        return out
    }

    /** Read at most once: every later event appends to this instead of going back to the file. */
    private fun loaded(): MutableList<JSONObject> = events ?: (
        (file.read() ?: "")
            .lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull() }
            .toMutableList()
        ).also { events = it }

    private fun trim(existing: MutableList<JSONObject>) {
        val oldest = iso(clock() - MAX_AGE_MS)
        existing.removeAll { it.optString("at") < oldest }
        // Drops from the front, because events are appended in time order.
        while (existing.size > MAX_EVENTS) existing.removeAt(0)
    }

    /** Where the log lines are kept. */
    interface Storage {
        fun read(): String?
        fun replace(text: String)
        fun append(line: String)
    }

    companion object {
        const val CAPABILITY = "logs.v1"
        const val MESSAGE = "logs"
        const val MAX_EVENTS = 2000
        /**
         * Seven days, 604,800,000 ms.
         */
        const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
        private const val TRIM_SLACK = 100
        const val MAX_MESSAGE = 300

        /**
         * While this is null, the static record drops events.
         */
        @Volatile
        var instance: ShellLog? = null

        fun record(level: String, message: String, fields: Map<String, Any> = emptyMap()) {
            instance?.record(level, message, fields)
        }

        fun answer(events: JSONArray): String = JSONObject()
            .put("type", MESSAGE)
            .put("events", events)
            .toString()

        /**
         * A new formatter on every call, because SimpleDateFormat is not thread-safe and this is
         * reachable from any thread.
         */
        fun iso(epochMs: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(epochMs))
    }
}
