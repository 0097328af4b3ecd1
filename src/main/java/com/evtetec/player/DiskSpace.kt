package com.evtetec.player

import java.io.File

/**
 * Free space on the storage, read natively for the diagnostics page.
 */
object DiskSpace {
    /** The answer type by which the page learns the free space. */
    const val CAPABILITY = "diskFree"

    /** How many bytes are free in [dir]. Zero on an error; a negative
     *  value is clamped to zero. */
    fun freeBytes(dir: File): Long = runCatching { dir.usableSpace }.getOrDefault(0L).coerceAtLeast(0L)

    /** The JSON answer with the free space, for the page. */
    fun answer(bytes: Long): String = """{"type":"$CAPABILITY","bytes":${bytes.coerceAtLeast(0)}}"""
}
