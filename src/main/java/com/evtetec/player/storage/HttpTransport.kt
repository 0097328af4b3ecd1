/*
 * Single-method fetch taking a url and offset, with failures surfacing as IOException.
 */
package com.evtetec.player.storage

import java.io.IOException

fun interface HttpTransport {
    @Throws(IOException::class)
    fun get(url: String, offset: Long): HttpReply
}
