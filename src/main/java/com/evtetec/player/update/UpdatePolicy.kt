package com.evtetec.player.update

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * Pure update-delivery policy: what to do given the running version, an offer and the
 * local time. Callers pass [anyTime] and [everyone] and get a deterministic decision.
 *
 *  - staged rollout: the offer carries [UpdateOffer.rolloutPercent] and a device only takes
 *    the update inside that percentile (or if listed in [UpdateOffer.devices])
 *  - [everyone] bypasses the rollout gate; an urgent offer or [anyTime] bypasses the
 *    maintenance window
 *  - a maintenance [UpdateWindow] for routine updates
 */
object UpdatePolicy {

    /**
     * Install mode by installer: silent only where the player owns the device; otherwise an
     * update is either surfaced for a tap or only recorded.
     */
    fun installMode(manual: Boolean, deviceOwner: Boolean): InstallMode = when {
        // Device ownership wins even for a manual trigger, so an owned device always installs
        // silently.
        deviceOwner -> InstallMode.SILENT
        manual -> InstallMode.INTERACTIVE
        else -> InstallMode.RECORD_ONLY
    }

    /**
     * Decide what to do for a known offer.
     *
     * @param everyone true to skip the rollout gate
     * @param anyTime  true when this trigger escapes the maintenance window
     */
    fun decide(
        installedVersionCode: Int,
        offer: UpdateOffer,
        deviceId: String,
        localMinute: Int,
        window: UpdateWindow,
        anyTime: Boolean = false,
        everyone: Boolean = false,
    ): UpdateDecision {
        // An equal or lower version code is never installed, whatever the flags, so this never
        // downgrades or reinstalls.
        if (offer.versionCode <= installedVersionCode) return UpdateDecision.UpToDate
        val targeted = deviceId in offer.devices
        // A bucket below the clamped percent admits the device. Buckets run 0..99, so 0 admits
        // nobody but targeted devices and 100 admits everyone.
        if (!everyone && !targeted && bucketOf(deviceId) >= offer.rolloutPercent.coerceIn(0, 100)) {
            return UpdateDecision.NotYourTurn
        }
        // Urgent and anyTime skip only the window check. The rollout gate above still applies
        // unless everyone is set.
        if (!offer.urgent && !anyTime && !window.contains(localMinute)) {
            return UpdateDecision.OutsideWindow
        }
        return UpdateDecision.Install(offer)
    }

    /** A stable 0..99 bucket from the device id (first 4 bytes of its SHA-256). */
    fun bucketOf(deviceId: String): Int {
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        var acc = 0L
        // Folds the first 4 bytes big-endian into a non-negative Long. For example, bytes 00 00 01
        // 2C give 300, which is bucket 0.
        for (i in 0 until 4) acc = (acc shl 8) or (digest[i].toLong() and 0xFF)
        return (acc % 100).toInt()
    }

    /** Streams [input] through SHA-256 and returns the lowercase-hex digest. */
    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(file: File): String = FileInputStream(file).use { sha256(it) }
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Compare two hex digests, ignoring case and any non-hex characters. */
    fun sameDigest(a: String, b: String): Boolean {
        fun norm(hex: String) = hex.lowercase().filter { it in '0'..'9' || it in 'a'..'f' }
        val na = norm(a)
        // An empty or all-non-hex digest never matches, even against another empty one.
        return na.isNotEmpty() && na == norm(b)
    }
}
