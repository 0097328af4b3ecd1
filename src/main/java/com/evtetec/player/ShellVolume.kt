package com.evtetec.player

import android.content.Context
import android.media.AudioManager
import android.util.Log
import kotlin.math.roundToInt

/**
 * The `volume` message: an admin sets the box speaker level. Validates
 * the requested level and maps it onto the stream step count; a level
 * out of range is ignored and a fixed-volume box stays untouched.
 */
object ShellVolume {

    const val MESSAGE = "volume"
    const val CAPABILITY = "volume.v1"

    /**
     * Percent to AudioManager steps (rounded, clamped). Out of range
     * or a stream without steps is refused, not guessed.
     */
    fun step(level: Int, max: Int): Int? {
        if (level !in 0..100 || max <= 0) return null
        // Float division avoids truncation before rounding: level 50 with max 15 gives 7.5, which
        // rounds to 8.
        return (level * max / 100.0f).roundToInt().coerceIn(0, max)
    }

    /**
     * Set the media stream to the requested percent. Returns a
     * one-line result. A failure to set is logged and reported,
     * never thrown.
     */
    fun apply(context: Context, level: Int): String {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return "no audio service"
        // A fixed-volume box is reported as such and never sent a set call.
        if (am.isVolumeFixed) return "volume is fixed on this box"
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val target = step(level, max) ?: return "ignored level $level"
        // Skips the set call when the stream is already at the target step.
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == target) {
            return "already $target/$max"
        }
        return runCatching {
            // Flags 0 means no volume UI and no sound play on change.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            "set to $target/$max"
        }.getOrElse { e ->
            Log.w("EvteTec", "could not set the volume: $e")
            "refused: ${e.javaClass.simpleName}"
        }
    }
}
