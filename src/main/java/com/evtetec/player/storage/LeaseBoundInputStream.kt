/*
 * Wraps a stream so that each non-empty read first asks the validity callback. The first failed
 * check closes the source for good, and every later read returns end of stream.
 */
package com.evtetec.player.storage

import java.io.InputStream

internal class LeaseBoundInputStream(
    private val source: InputStream,
    private val valid: () -> Boolean,
) : InputStream() {
    private var closed = false
    private fun canRead(): Boolean {
        if (closed) {
            return false
        }
        if (valid()) {
            return true
        }
        // Closing here makes the cutoff permanent: later calls see closed and never consult the
        // callback again.
        close()
        return false
    }

    override fun read(): Int = if (canRead()) source.read() else -1

    override fun read(buffer: ByteArray, off: Int, len: Int): Int = when {
        len == 0 -> 0
        canRead() -> source.read(buffer, off, len)
        else -> -1
    }

    override fun close() {
        if (!closed) {
            closed = true
            source.close()
        }
    }
}
