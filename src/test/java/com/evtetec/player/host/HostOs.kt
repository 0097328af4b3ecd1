/*
 * Backs android.system.Os with JVM file operations so the app's own file code runs under
 * Robolectric. open hands back the FileDescriptor of a RandomAccessFile for a regular file. For a
 * directory it hands back an unbound descriptor and records it in the identity map, which fstat,
 * fsync and close consult first to pick the directory or the file path. read, write, lseek and
 * ftruncate each wrap the same descriptor in a fresh stream, so they share its file position.
 * Failures surface as ErrnoException with an errno chosen per call.
 */
package com.evtetec.player.host

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in: a device's android.system.Os works on real file descriptors; Robolectric's leaves
 * read, write, ftruncate, fsync, close and remove empty and cannot open a directory. These do the
 * calls on the JVM's file descriptor, so the app's own file access runs unchanged.
 */
@Implements(Os::class)
class HostOs {
    companion object {
        /** Descriptors opened on a directory, for fsync: the JVM opens a directory only as a channel. */
        private val directories = Collections.synchronizedMap(IdentityHashMap<FileDescriptor, File>())

        /**
         * Returns Nothing, so it can stand as the value of a try expression; the cause is kept
         * inside the exception.
         */
        private fun errno(call: String, error: Throwable, code: Int = OsConstants.EIO): Nothing =
            throw ErrnoException(call, code, error)

        @JvmStatic
        @Implementation
        fun open(path: String, flags: Int, mode: Int): FileDescriptor {
            val file = File(path)
            // Checked on the path itself: a symbolic link fails with ELOOP even when it points at
            // a regular file.
            if (flags and OsConstants.O_NOFOLLOW != 0 && Files.isSymbolicLink(file.toPath())) {
                throw ErrnoException("open", OsConstants.ELOOP)
            }
            // Checked before the access mode, so any flags open a directory; the descriptor is
            // tied to no OS file, and it is keyed by object identity.
            if (file.isDirectory) return FileDescriptor().also { directories[it] = file }
            // O_WRONLY and O_RDWR both count as writable and open "rw".
            val writable = flags and OsConstants.O_ACCMODE != OsConstants.O_RDONLY
            // A missing file fails unless it is writable and O_CREAT is set, so O_RDONLY|O_CREAT
            // on a missing file still gives ENOENT.
            if (!file.exists() && (!writable || flags and OsConstants.O_CREAT == 0)) throw ErrnoException("open", OsConstants.ENOENT)
            return try {
                // Only the descriptor leaves this call; later calls reach the file through new
                // streams on it.
                RandomAccessFile(file, if (writable) "rw" else "r").fd
            } catch (error: Exception) {
                // Any failure here is reported as EACCES, whatever its cause.
                errno("open", error, OsConstants.EACCES)
            }
        }

        @JvmStatic
        @Implementation
        fun fstat(fd: FileDescriptor): StructStat {
            val directory = directories[fd]
            val size = if (directory != null) 0L else FileInputStream(fd).channel.size()
            val type = if (directory != null) OsConstants.S_IFDIR else OsConstants.S_IFREG
            // The block count rounds up: a 1000-byte file gives (1000 + 511) / 512 = 2.
            return StructStat(0, 0, type or 0x180, 1, 0, 0, 0, size, 0, 0, 0, 4096, (size + 511) / 512)
        }

        @JvmStatic
        @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
            try {
                // The JVM's -1 at end of file becomes 0, as a POSIX read reports it.
                FileInputStream(fd).read(bytes, offset, count).coerceAtLeast(0)
            } catch (error: Exception) {
                errno("read", error)
            }

        @JvmStatic
        @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
            try {
                FileOutputStream(fd).write(bytes, offset, count)
                // FileOutputStream.write writes every byte or throws, so count is what was
                // written.
                count
            } catch (error: Exception) {
                errno("write", error, OsConstants.EBADF)
            }

        @JvmStatic
        @Implementation
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
            // A channel over the descriptor reads and sets the descriptor's own file position.
            val channel = FileInputStream(fd).channel
            // SEEK_SET and any other whence count from 0. SEEK_END with offset -10 on a 100-byte
            // file moves to 90 and returns 90.
            val base = when (whence) {
                OsConstants.SEEK_CUR -> channel.position()
                OsConstants.SEEK_END -> channel.size()
                else -> 0L
            }
            channel.position(base + offset)
            return base + offset
        }

        @JvmStatic
        @Implementation
        fun ftruncate(fd: FileDescriptor, length: Long) {
            try {
                val channel = FileOutputStream(fd).channel
                // Growing writes one zero byte at length - 1, so 10 to 20 bytes writes at 19. The
                // positional write leaves the file position alone, and an equal length does
                // nothing.
                if (length < channel.size()) channel.truncate(length)
                else if (length > channel.size()) channel.write(ByteBuffer.allocate(1), length - 1)
            } catch (error: Exception) {
                errno("ftruncate", error, OsConstants.EBADF)
            }
        }

        @JvmStatic
        @Implementation
        fun fsync(fd: FileDescriptor) {
            val directory = directories[fd]
            // A directory is reopened read-only as a channel, forced, and closed again by use.
            if (directory == null) fd.sync()
            else FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
        }

        @JvmStatic
        @Implementation
        fun close(fd: FileDescriptor) {
            // Removing the map entry is what tells the two kinds apart; closing a stream on a
            // regular descriptor closes the descriptor itself.
            if (directories.remove(fd) == null) FileInputStream(fd).close()
        }

        @JvmStatic
        @Implementation
        fun remove(path: String) {
            val file = File(path)
            // exists() follows links, so a broken link reads as missing; the extra test lets the
            // link itself still be deleted.
            if (!file.exists() && !Files.isSymbolicLink(file.toPath())) throw ErrnoException("remove", OsConstants.ENOENT)
            // A failed delete, such as on a non-empty directory, reports EACCES.
            if (!file.delete()) throw ErrnoException("remove", OsConstants.EACCES)
        }
    }
}
