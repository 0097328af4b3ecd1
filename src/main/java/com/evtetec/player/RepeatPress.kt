package com.evtetec.player

/**
 * Detects [count] key presses within [windowMs] without timers; [reset] drops
 * the presses seen so far.
 */
class RepeatPress(
    private val count: Int,
    private val windowMs: Long,
) {
    private val times = ArrayDeque<Long>()

    fun press(at: Long): Boolean {
        times.addLast(at)
        // A press exactly windowMs after the oldest still counts. The newest press always stays,
        // since its gap is 0.
        while (at - times.first() > windowMs) {
            times.removeFirst()
        }
        if (times.size < count) return false
        // Clearing requires a fresh full run before firing again.
        times.clear()
        return true
    }

    fun reset() = times.clear()
}
