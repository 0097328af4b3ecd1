/*
 * Abstracts the file operations storage needs: creating and checking directories, detecting links,
 * listing, sizing, deleting and opening streams or random-access handles. Failures surface as
 * ErrnoException or IOException, while size returns a nullable Long instead.
 */
package com.evtetec.player.storage

import android.system.ErrnoException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

interface StorageFileAccess {
    @Throws(ErrnoException::class, IOException::class)
    fun ensureDirectory(directory: File)
    @Throws(ErrnoException::class, IOException::class)
    fun verifyDirectory(directory: File)
    fun isLink(file: File): Boolean
    @Throws(ErrnoException::class, IOException::class)
    fun list(directory: File): List<File>
    /**
     * Nullable result, so callers must handle a missing size.
     */
    fun size(file: File): Long?
    @Throws(ErrnoException::class, IOException::class)
    fun deleteIfExists(file: File): Boolean
    @Throws(ErrnoException::class, FileNotFoundException::class)
    fun openRead(file: File): InputStream
    @Throws(ErrnoException::class, FileNotFoundException::class)
    fun openRandom(file: File, writable: Boolean): StorageFileHandle
}
