/*
 * Holds one lease's id, url, sha, size, mimeType and epoch, all read-only.
 */
package com.evtetec.player.storage

data class AssetLease(
    val leaseId: String,
    val url: String,
    val sha: String,
    val size: Long,
    val mimeType: String,
    val epoch: Long = 0,
)
