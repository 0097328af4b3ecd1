/*
 * Describes one stored asset by sha, with its readiness, size and partial byte count.
 */
package com.evtetec.player.storage

data class AssetInfo(
    val sha: String,
    val ready: Boolean,
    val size: Long,
    val mimeType: String?,
    val partialBytes: Long
)
