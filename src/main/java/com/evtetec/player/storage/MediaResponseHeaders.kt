/*
 * Builds HTTP header maps that let one player origin read media responses, including byte-range
 * headers for an unsatisfiable request.
 */
package com.evtetec.player.storage

internal object MediaResponseHeaders {
    fun cors(playerOrigin: String): Map<String, String> = mapOf(
        "Access-Control-Allow-Origin" to playerOrigin,
        "Vary" to "Origin",
        "Access-Control-Expose-Headers" to "Content-Range, Content-Length, Accept-Ranges",
    )

    fun unsatisfiedRange(playerOrigin: String, size: Long): Map<String, String> = cors(playerOrigin) + mapOf(
        "Accept-Ranges" to "bytes",
        "Content-Range" to "bytes */$size",
    )
}
