/*
 * Parses a path of the form /<36 hex-or-hyphen chars>/<64 lowercase hex> into its two parts, or
 * returns null for any other shape.
 */
package com.evtetec.player.storage

data class MediaPath(val leaseId: String, val sha: String) {
    companion object {
        fun parse(rawPath: String): MediaPath? =
            Regex("^/([0-9a-f-]{36})/([0-9a-f]{64})$").matchEntire(rawPath)
                ?.let {
                    MediaPath(it.groupValues[1], it.groupValues[2])
                }
    }
}
