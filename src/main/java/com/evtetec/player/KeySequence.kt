/*
 * Keeps the latest presses in a sliding buffer and reports true on the press that completes the
 * sequence within the time window.
 */
package com.evtetec.player

import kotlin.collections.ArrayDeque

/**
 * Recognizes remote-control sequences such as Up Up Down Down.
 */
class KeySequence(private val keys: List<Int>, private val windowMs: Long) {
    private val pressed = ArrayDeque<Pair<Int, Long>>()

    fun press(key: Int, at: Long): Boolean {
        pressed.addLast(key to at)
        while (pressed.size > keys.size) pressed.removeFirst()

        // The window is inclusive: with windowMs 3000, a sequence whose first press is at 0 still
        // completes at 3000.
        val complete = pressed.size == keys.size &&
            pressed.map { it.first } == keys &&
            at - pressed.first().second <= windowMs
        if (complete) pressed.clear()
        return complete
    }
}
