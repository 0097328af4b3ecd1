package com.evtetec.player

/**
 * Every document load is named explicitly: its URL, whether it is served from
 * the cache, and the reason for the load.
 */
data class PlayerLoadSpec(
    val url: String,
    val fromCache: Boolean,
    val reason: String,
) {
    /**
     * Throws IllegalArgumentException on an origin mismatch, including non-HTTP URLs whose origin
     * is null. Otherwise it returns this same instance.
     */
    fun validated(origin: String): PlayerLoadSpec {
        require(PlayerUrl.originOf(url) == origin) { "load outside player origin" }
        return this
    }
}
