/*
 * Single-method callback that syncs a directory and may throw ErrnoException.
 */
package com.evtetec.player.storage

import android.system.ErrnoException
import java.io.File

fun interface DirectorySync {
    @Throws(ErrnoException::class)
    fun sync(dir: File)
}
