/*
 * Tracks one job's progress, with volatile mutable fields so other threads see the updates.
 */
package com.evtetec.player.storage

data class JobInfo(
    val jobId: String,
    val sha: String,
    @Volatile var state: String,
    @Volatile var doneBytes: Long,
    val totalBytes: Long,
    @Volatile var error: StorageError? = null,
    @Volatile var cancelled: Boolean = false,
    val epoch: Long = 0,
)
