/*
 * Snapshot of storage byte totals: available, reserve, reserved, free and used.
 */
package com.evtetec.player.storage

data class StorageStats(
    val availableBytes: Long,
    val reserveBytes: Long,
    val reservedBytes: Long,
    val freeBytes: Long,
    val usedBytes: Long
)
