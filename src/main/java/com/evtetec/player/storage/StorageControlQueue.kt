/*
 * Runs storage tasks on an executor until closed; submit reports false once closed or when the
 * executor rejects the task.
 */
package com.evtetec.player.storage

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

class StorageControlQueue(private val executor: ExecutorService) {
    @Volatile
    var isClosed = false
        private set

    fun submit(task: () -> Unit): Boolean {
        if (isClosed) return false
        return try {
            executor.execute(task)
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    /**
     * Stops at once, interrupting running tasks; only the first of close or finish takes effect.
     */
    @Synchronized
    fun close(): Boolean {
        if (isClosed) return false
        isClosed = true
        executor.shutdownNow()
        return true
    }

    @Synchronized
    fun finish() {
        if (isClosed) return
        isClosed = true
        executor.shutdown()
    }
}
