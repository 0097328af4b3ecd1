package com.evtetec.player

import java.net.URI

object PlayerUrl {
    val ALLOWED = listOf(
        "https://signage-a.example/",
        "https://signage-b.example/",
    )

    /**
     * Canonical HTTP origin (scheme://host[:port], default ports dropped), or
     * null for blank, invalid, opaque and non-HTTP URLs.
     */
    fun originOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Malformed URLs throw URISyntaxException, mapped to null. Opaque URIs have no host and
        // also yield null.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.lowercase() ?: return null
        val defaultPort = (scheme == "http" && uri.port == 80) ||
            (scheme == "https" && uri.port == 443)
        val port = if (uri.port == -1 || defaultPort) "" else ":${uri.port}"
        return "$scheme://$host$port"
    }

    /**
     * True when both URLs share an origin, user info, path (an empty path counts
     * as "/"), query and fragment.
     */
    fun equivalentForStart(first: String?, second: String?): Boolean {
        val firstOrigin = originOf(first) ?: return false
        if (originOf(second) != firstOrigin) return false
        // Both strings are non-null and parse here, because originOf returned non-null for each.
        val left = URI(first!!)
        val right = URI(second!!)
        return left.rawUserInfo == right.rawUserInfo &&
            (left.rawPath ?: "").ifEmpty { "/" } == (right.rawPath ?: "").ifEmpty { "/" } &&
            left.rawQuery == right.rawQuery && left.rawFragment == right.rawFragment
    }

    /**
     * Debug takes the first intent or stored URL with an HTTP(S) origin.
     * Otherwise an exact allowed URL wins, then the allowed URL sharing the
     * stored URL's origin, then [default].
     */
    fun pick(fromIntent: String?, stored: String?, default: String, debug: Boolean): String {
        if (debug) {
            return listOf(fromIntent, stored).firstOrNull { originOf(it) != null } ?: default
        }
        if (fromIntent in ALLOWED) return fromIntent!!
        if (stored in ALLOWED) return stored!!
        val storedOrigin = originOf(stored)
        return ALLOWED.firstOrNull { originOf(it) == storedOrigin } ?: default
    }
}
