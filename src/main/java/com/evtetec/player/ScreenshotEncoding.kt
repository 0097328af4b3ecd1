package com.evtetec.player

/**
 * The part of taking a screenshot that needs no android.graphics types: the size to scale to and
 * the JPEG quality that fits.
 *
 * The JPEG must be at most [maxEdge] on its longest side and at most [maxBytes] bytes.
 */
object ScreenshotEncoding {

    /** JPEG qualities [withinLimit] tries, best first. */
    val QUALITIES = intArrayOf(80, 60)

    /** The allowed ranges for the requested longest edge and byte limit. */
    val MAX_EDGE_RANGE = 64..1920
    val MAX_BYTES_RANGE = 16 * 1024..2 * 1024 * 1024

    /** The size to scale to: the original if it already fits, otherwise shrunk so the longest side is [maxEdge]. */
    fun scaledSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
        // The cap of 1.0 means a small screen is never enlarged, and the 1 guards against dividing
        // by zero. Example: 3840x2160 with maxEdge 1920 gives scale 0.5, so 1920x1080.
        val scale = minOf(1.0, maxEdge.toDouble() / maxOf(width, height, 1))
        // A very thin side could truncate to 0, which a bitmap cannot have.
        val scaledWidth = (width * scale).toInt().coerceIn(1, maxEdge)
        val scaledHeight = (height * scale).toInt().coerceIn(1, maxEdge)
        return scaledWidth to scaledHeight
    }

    /** Tries each quality in turn and keeps the first one that fits, or null if none does. */
    fun withinLimit(maxBytes: Int, encode: (quality: Int) -> ByteArray): ByteArray? {
        for (quality in QUALITIES) {
            val bytes = encode(quality)
            // If even the lowest quality is too large, the result is null.
            if (bytes.size <= maxBytes) return bytes
        }
        return null
    }
}
