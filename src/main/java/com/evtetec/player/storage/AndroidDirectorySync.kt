package com.evtetec.player.storage

import android.system.Os
import android.system.OsConstants
import java.io.File

/** Makes a directory's entries (a rename, a new or deleted file) durable by fsyncing the directory. */
class AndroidDirectorySync : DirectorySync {
    override fun sync(dir: File) {
        val descriptor = Os.open(dir.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }
}
