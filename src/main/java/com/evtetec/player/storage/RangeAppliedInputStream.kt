/*
 * Presents a stream as a byte range of length bytes from start, counting down remaining as reads
 * and skips move bytes. available reports remaining, plus start until the first skip to start is
 * absorbed.
 */
package com.evtetec.player.storage

import java.io.FilterInputStream
import java.io.InputStream

class RangeAppliedInputStream(source: InputStream, private val start: Long, length: Long) : FilterInputStream(source) {
    /**
     * A start of zero or less needs no initial skip, so the stream begins already absorbed.
     */
    private var absorbed = start <= 0L
    private var remaining = length

    override fun skip(n: Long): Long {
        // The first skip to the range start is reported as done without consuming any bytes.
        if (!absorbed && n == start) {
            absorbed = true
            return n
        }
        return counted(super.skip(n))
    }

    override fun available(): Int {
        val value = if (absorbed) remaining else start + remaining
        // Counts outside the Int range, such as negative ones, report 0.
        return if (value in 0..Int.MAX_VALUE.toLong()) value.toInt() else 0
    }

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) remaining -= 1
        return value
    }

    override fun read(buffer: ByteArray, off: Int, len: Int): Int =
        counted(super.read(buffer, off, len).toLong()).toInt()

    private fun counted(value: Long): Long {
        if (value > 0) remaining -= value
        return value
    }
}
