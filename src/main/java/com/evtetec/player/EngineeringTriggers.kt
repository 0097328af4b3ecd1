package com.evtetec.player

/**
 * Decides when operator actions should appear from hardware keys or taps.
 */
class EngineeringTriggers(private val cornerPx: Float) {
    /**
     * Each trigger must complete within WINDOW_MS (3 s): three menu presses, Up Up Down Down, or
     * five corner taps.
     */
    private val menuKeys = RepeatPress(3, WINDOW_MS)
    private val dpad = KeySequence(listOf(UP, UP, DOWN, DOWN), WINDOW_MS)
    private val cornerTaps = RepeatPress(5, WINDOW_MS)

    fun menuKey(at: Long): Boolean = menuKeys.press(at)
    fun dpadKey(key: Int, at: Long): Boolean = dpad.press(key, at)

    /** Counts taps only inside the bottom-right corner; any other tap resets the count. */
    fun tap(x: Float, y: Float, width: Int, height: Int, at: Long): Boolean {
        // The corner is a cornerPx square at the bottom-right. A tap exactly on its left or top
        // edge counts as inside.
        if (x < width - cornerPx || y < height - cornerPx) {
            cornerTaps.reset()
            return false
        }
        return cornerTaps.press(at)
    }

    companion object {
        const val WINDOW_MS = 3_000L
        const val UP = 1
        const val DOWN = 2
        const val LEFT = 3
        const val RIGHT = 4
    }
}
