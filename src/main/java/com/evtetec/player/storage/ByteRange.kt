/*
 * Parses one "bytes=" Range header against a file size into an inclusive span, or returns null
 * when it cannot be satisfied.
 */
package com.evtetec.player.storage

data class ByteRange(val start: Long, val end: Long) {
    /**
     * Bounds are inclusive, so 0..99 is 100 bytes.
     */
    val length: Long get() = end - start + 1

    companion object {
        fun parse(header: String, size: Long): ByteRange? {
            if (size <= 0L || !header.startsWith("bytes=") || header.contains(',')) return null
            val match = Regex("(\\d*)-(\\d*)").matchEntire(header.removePrefix("bytes=")) ?: return null
            val first = match.groupValues[1]
            val last = match.groupValues[2]
            if (first.isEmpty() && last.isEmpty()) return null
            if (first.isEmpty()) {
                val suffix = last.toLongOrNull()?.takeIf { it > 0 } ?: return null
                // Suffix form: size 1000 and bytes=-200 give 800..999, and a suffix longer than
                // the file starts at 0.
                return ByteRange(maxOf(size - suffix, 0), size - 1)
            }
            val start = first.toLongOrNull()?.takeIf { it < size } ?: return null
            // An end beyond the file is clamped, so bytes=900-5000 with size 1000 gives 900..999.
            val end = if (last.isEmpty()) size - 1 else minOf(last.toLongOrNull() ?: return null, size - 1)
            return if (end >= start) ByteRange(start, end) else null
        }
    }
}
