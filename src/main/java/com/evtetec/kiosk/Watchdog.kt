package com.evtetec.kiosk

/**
 * Judges whether something is still in operation: stalled once no beat has arrived for
 * [timeoutMs] milliseconds.
 *
 * [now] is supplied by the caller, so the clock the measurement runs on is the caller's choice.
 */
class Watchdog(private val timeoutMs: Long, private val now: () -> Long) {
    /** The moment of the last sign of life; construction counts as the first one. */
    @Volatile
    private var lastBeat: Long = now()

    /** Records a sign of life. */
    fun beat() {
        // Volatile, so a beat from one thread is seen by isStalled on another.
        lastBeat = now()
    }

    /** No sign of life since [timeoutMs] milliseconds. */
    fun isStalled(): Boolean = now() - lastBeat >= timeoutMs
}
