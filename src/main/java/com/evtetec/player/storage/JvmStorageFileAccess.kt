/*
 * Implements StorageFileAccess over java.io and refuses any path under base that resolves through
 * a link. verifyDirectory, built on storagePathParts, guards each directory, and isLink applies
 * the same canonical-path test to a file. Deletion, sizing and both open methods consult these
 * checks before touching the file. ensureDirectory checks the parent before mkdir and the new
 * directory after it.
 */
package com.evtetec.player.storage

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

class JvmStorageFileAccess(private val base: File) : StorageFileAccess {
    @Throws(IOException::class)
    override fun list(directory: File): List<File> {
        verifyDirectory(directory)
        // listFiles returns null on an I/O error, which becomes an IOException rather than an
        // empty list.
        return directory.listFiles()?.toList() ?: throw IOException("media directory listing failed")
    }

    @Throws(IOException::class)
    override fun deleteIfExists(file: File): Boolean {
        verifyDirectory(requireNotNull(file.parentFile))
        if (file.delete()) return true
        // A false result from delete is accepted only when nothing remains, not even a dangling
        // link.
        if (file.exists() || isLink(file)) throw IOException("media unlink failed")
        return false
    }

    // Walks from base to the directory and rejects any step that resolves elsewhere (e.g. a symlink).
    @Throws(IOException::class)
    override fun verifyDirectory(directory: File) {
        var current = base
        // Resolved starts from the canonical base, so a linked base is tolerated while any link
        // below it fails.
        var resolved = base.canonicalFile
        // These checks throw IllegalArgumentException, not the declared IOException.
        require(base.isDirectory) { "app files directory missing" }
        storagePathParts(base, directory).forEach { part ->
            current = File(current, part)
            resolved = File(resolved, part)
            require(current.canonicalFile == resolved.absoluteFile && current.isDirectory) { "unsafe media directory" }
        }
    }

    @Throws(IOException::class)
    override fun ensureDirectory(directory: File) {
        verifyDirectory(requireNotNull(directory.parentFile))
        // mkdir creates only one level, so the parent must already exist.
        if (!directory.exists()) require(directory.mkdir()) { "media directory creation failed" }
        verifyDirectory(directory)
    }

    // Any failure while checking counts as a link.
    override fun isLink(file: File): Boolean = runCatching {
        verifyDirectory(requireNotNull(file.parentFile))
        val expected = File(base.canonicalFile, storagePathParts(base, file).joinToString("/"))
        // A file whose canonical path differs from base's canonical path joined with its parts
        // counts as a link.
        file.canonicalFile != expected.absoluteFile
    }.getOrDefault(true)

    /**
     * Links and anything that is not a regular file give null rather than a length.
     */
    override fun size(file: File): Long? = if (!isLink(file) && file.isFile) file.length() else null

    @Throws(FileNotFoundException::class)
    override fun openRead(file: File): InputStream {
        require(!isLink(file)) { "symbolic link refused" }
        return file.inputStream()
    }

    @Throws(FileNotFoundException::class)
    override fun openRandom(file: File, writable: Boolean): StorageFileHandle {
        require(!isLink(file)) { "symbolic link refused" }
        val random = RandomAccessFile(file, if (writable) "rw" else "r")
        return object : StorageFileHandle {
            override fun length(): Long = random.length()
            override fun seek(position: Long) = random.seek(position)
            override fun setLength(length: Long) = random.setLength(length)
            override fun read(): Int = random.read()
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int = random.read(buffer, offset, length)
            override fun write(buffer: ByteArray, offset: Int, length: Int) = random.write(buffer, offset, length)
            // Forces the descriptor's written data to the device through FileDescriptor.sync.
            override fun sync() = random.fd.sync()
            override fun close() = random.close()
        }
    }
}
