/*
 * Gives media storage access under base. verifyDirectory walks each path part of a directory below
 * base with lstat, so every part must be a real directory and not a symlink. Files are opened
 * through open with O_NOFOLLOW and then checked with fstat, so only regular files are accepted.
 * openRead wraps the handle from openRandom, which in turn wraps open. The parent directory is
 * verified both before and after each open, so a directory swapped for a link in between makes the
 * call fail.
 */
package com.evtetec.player.storage

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream

class AndroidStorageFileAccess(private val base: File) : StorageFileAccess {

    override fun list(directory: File): List<File> {
        verifyDirectory(directory)
        // listFiles gives null when listing fails. That null becomes an IOException, so an
        // unreadable directory is never taken for an empty one.
        return directory.listFiles()?.toList() ?: throw IOException("media directory listing failed")
    }

    override fun deleteIfExists(file: File): Boolean {
        verifyDirectory(requireNotNull(file.parentFile))
        return try {
            Os.remove(file.absolutePath)
            true
        } catch (error: ErrnoException) {
            // A missing file returns false. Any other errno is rethrown as an IOException that
            // keeps the ErrnoException as its cause.
            if (error.errno == OsConstants.ENOENT) false else throw IOException("media unlink failed", error)
        }
    }

    override fun verifyDirectory(directory: File) {
        var current = base
        require(current.isDirectory) { "app files directory missing" }
        // lstat does not follow links, so a symlink at any part fails S_ISDIR and require throws
        // IllegalArgumentException. A missing part makes lstat throw ErrnoException instead.
        storagePathParts(base, directory).forEach { part ->
            current = File(current, part)
            val mode = Os.lstat(current.absolutePath).st_mode
            require(OsConstants.S_ISDIR(mode)) { "unsafe media directory" }
        }
    }

    override fun ensureDirectory(directory: File) {
        verifyDirectory(requireNotNull(directory.parentFile))
        // The parent is verified before mkdir so nothing is created under a linked parent. The
        // directory itself is verified afterwards, which catches an existing entry that is a link
        // or a plain file.
        if (!directory.exists()) require(directory.mkdir()) { "media directory creation failed" }
        verifyDirectory(directory)
    }

    override fun isLink(file: File): Boolean =
        try {
            verifyDirectory(requireNotNull(file.parentFile))
            try {
                OsConstants.S_ISLNK(Os.lstat(file.absolutePath).st_mode)
            } catch (error: ErrnoException) {
                // A missing file counts as not a link. Any other stat error counts as a link.
                error.errno != OsConstants.ENOENT
            }
        } catch (error: Exception) {
            // Any failure, including an unsafe parent directory, reports true, so callers treat
            // the path as a link.
            true
        }

    override fun size(file: File): Long? =
        runCatching {
            verifyDirectory(requireNotNull(file.parentFile))
            val stat = Os.lstat(file.absolutePath)
            // A non-regular entry or any failure gives null rather than a size.
            if (OsConstants.S_ISREG(stat.st_mode)) stat.st_size else null
        }.getOrNull()

    private fun open(file: File, writable: Boolean): FileDescriptor {
        verifyDirectory(requireNotNull(file.parentFile))
        val flags =
            (if (writable) OsConstants.O_RDWR or OsConstants.O_CREAT else OsConstants.O_RDONLY) or
                OsConstants.O_NOFOLLOW
        // Mode 0600: owner read/write only.
        val descriptor = Os.open(file.absolutePath, flags, 0x180)
        try {
            verifyDirectory(requireNotNull(file.parentFile))
            val mode = Os.fstat(descriptor).st_mode
            // fstat checks the opened descriptor itself, so a directory or device at the path is
            // refused. The descriptor is closed before rethrowing so it does not leak.
            require(OsConstants.S_ISREG(mode)) { "non-regular media path refused" }
        } catch (error: Exception) {
            Os.close(descriptor)
            throw error
        }
        return descriptor
    }

    override fun openRead(file: File): InputStream {
        val handle = openRandom(file, false)
        return object : InputStream() {
            private var closed = false
            override fun read(): Int = handle.read()
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                handle.read(buffer, offset, length)
            override fun close() {
                // The closed flag stops a repeated close from closing the descriptor twice.
                if (closed) return
                closed = true
                handle.close()
            }
        }
    }

    override fun openRandom(file: File, writable: Boolean): StorageFileHandle {
        val descriptor = open(file, writable)
        return object : StorageFileHandle {
            override fun length(): Long = Os.fstat(descriptor).st_size

            override fun seek(position: Long) {
                Os.lseek(descriptor, position, OsConstants.SEEK_SET)
            }

            override fun setLength(length: Long) {
                // A handle opened read-only throws IllegalStateException here and in write.
                check(writable)
                Os.ftruncate(descriptor, length)
            }

            override fun read(): Int {
                val buffer = ByteArray(1)
                val count = Os.read(descriptor, buffer, 0, 1)
                // Masking keeps the byte in 0..255, so a byte of 0xFF is not returned as -1, which
                // would mean end of file.
                return if (count == 1) buffer[0].toInt() and 0xFF else -1
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                if (length == 0) return 0
                val count = Os.read(descriptor, buffer, offset, length)
                // Os.read returns 0 at end of file, which is mapped to -1. A zero-length request
                // returns 0 first so it is not mistaken for end of file.
                return if (count == 0) -1 else count
            }

            override fun write(buffer: ByteArray, offset: Int, length: Int) {
                check(writable)
                var position = offset
                val end = offset + length
                while (position < end) {
                    val count = Os.write(descriptor, buffer, position, end - position)
                    // A write may take fewer bytes than asked, so the loop continues from the new
                    // position. A count of zero or less throws rather than looping forever.
                    if (count <= 0) throw IOException("short media write")
                    position += count
                }
            }

            override fun sync() {
                Os.fsync(descriptor)
            }

            override fun close() {
                Os.close(descriptor)
            }
        }
    }
}
