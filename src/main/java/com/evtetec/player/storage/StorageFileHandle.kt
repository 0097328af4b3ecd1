/*
 * Random-access file handle in which seek sets the position used by later reads and writes, and
 * setLength resizes the file. Being AutoCloseable, it should be closed when done, for example with
 * use.
 */
package com.evtetec.player.storage

import android.system.ErrnoException
import java.io.IOException

interface StorageFileHandle : AutoCloseable {
    @Throws(ErrnoException::class, IOException::class)
    fun length(): Long
    @Throws(IOException::class)
    fun read(): Int
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    @Throws(ErrnoException::class, IOException::class)
    fun seek(position: Long)

    @Throws(ErrnoException::class, IOException::class)
    fun write(buffer: ByteArray, offset: Int, length: Int)

    @Throws(ErrnoException::class, IOException::class)
    fun sync()

    @Throws(ErrnoException::class, IOException::class)
    fun setLength(length: Long)
}
