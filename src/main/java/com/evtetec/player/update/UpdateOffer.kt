package com.evtetec.player.update

/** An available release. */
data class UpdateOffer(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val signerSha256: String,
    val rolloutPercent: Int,
    val urgent: Boolean,
    val devices: Set<String>
)
