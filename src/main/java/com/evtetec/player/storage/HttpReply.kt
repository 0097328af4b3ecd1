/*
 * Bundles an HTTP status, headers and body stream, and closing the reply closes the body.
 */
package com.evtetec.player.storage

import java.io.IOException
import java.io.InputStream

data class HttpReply(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
) : AutoCloseable {
    /**
     * Lookup ignores case and returns the first matching header, or null.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value

    @Throws(IOException::class)
    override fun close() = body.close()
}
