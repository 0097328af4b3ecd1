/*
 * Maps a request to a status, checked in this order: no path gives 400, other methods 405, a
 * missing lease 404, OPTIONS 204, and everything else 200; method names are compared
 * case-sensitively.
 */
package com.evtetec.player.storage

internal object MediaRequestPolicy {
    fun status(method: String, path: MediaPath?, leaseExists: Boolean): Int = when {
        path == null -> 400
        method !in setOf("GET", "HEAD", "OPTIONS") -> 405
        !leaseExists -> 404
        method == "OPTIONS" -> 204
        else -> 200
    }
}
