/*
 * Pairs a count of deleted files with their total deleted bytes.
 */
package com.evtetec.player.storage

data class GcResult(val deletedFiles: Int, val deletedBytes: Long)
