/*
 * Boolean checks for hashes, signed URLs, request size and byte counts in parsed input.
 */
package com.evtetec.player.storage

import java.math.BigDecimal
import java.net.URI

internal object StorageValidation {
    private val SHA = Regex("[0-9a-f]{64}")
    fun sha(value: String): Boolean = value.matches(SHA)
    fun validHashes(values: List<String>, max: Int): Boolean =
        values.size <= max && values.all(::sha)

    fun allowedUrl(value: String): Boolean =
        runCatching {
            val uri = URI(value)
            // Requires https on a subdomain of r2.cloudflarestorage.com, with no user info, port
            // or fragment, and a non-empty X-Amz-Signature query parameter; parse errors yield
            // false.
            uri.scheme.equals("https", true) &&
                uri.host?.lowercase()?.endsWith(".r2.cloudflarestorage.com") == true &&
                uri.host.lowercase() != "r2.cloudflarestorage.com" &&
                uri.userInfo == null &&
                uri.port == -1 &&
                uri.fragment == null &&
                uri.rawQuery?.split('&')?.any { it.startsWith("X-Amz-Signature=") && it.length > 16 } == true
        }.getOrDefault(false)

    fun requestSize(value: String): Boolean {
        // The limit is 1 MiB of UTF-8 bytes, so non-ASCII text passes with fewer characters.
        return value.toByteArray(Charsets.UTF_8).size <= 1024 * 1024
    }

    fun byteCount(value: Any?): Long? {
        val number = value as? Number ?: return null
        val decimal = number.toString().toBigDecimalOrNull() ?: return null
        // Accepts whole non-negative values up to 9007199254740991: 5.0 strips to scale 0 and
        // returns 5, while 1.5 or -1 returns null.
        return if (
            decimal.signum() >= 0 &&
            decimal <= BigDecimal("9007199254740991") &&
            decimal.stripTrailingZeros().scale() <= 0
        ) decimal.toLong() else null
    }
}
