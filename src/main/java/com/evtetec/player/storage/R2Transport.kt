/*
 * Performs one GET for download data and resumes from offset with an open-ended Range request. It
 * returns the status, the headers and a body stream that owns the connection.
 */
package com.evtetec.player.storage

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL

internal class R2Transport : HttpTransport {
    override fun get(url: String, offset: Long): HttpReply {
        require(StorageValidation.allowedUrl(url))
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed. A 3xx status is turned into an error below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        // Asks for an unencoded body, so Range offsets count the same bytes that are read.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
        try {
            val status = connection.responseCode
            if (status in 300..399) {
                connection.disconnect()
                error("R2 redirect refused")
            }
            val headers = connection.headerFields
                .mapNotNull { (name, values) -> name?.let { it to values } }
                .toMap()
                .mapValues { (_, values) -> values.firstOrNull().orEmpty() }
            // Error responses still yield a readable body, which is empty when the server sent
            // none.
            val stream = if (status >= 400) connection.errorStream ?: ByteArrayInputStream(ByteArray(0)) else connection.inputStream
            // Closing the body also releases the connection
            val closeStream = object : FilterInputStream(stream) {
                override fun close() {
                    super.close()
                    connection.disconnect()
                }
            }
            return HttpReply(status, headers, closeStream)
        } catch (failure: Exception) {
            connection.disconnect()
            throw failure
        }
    }
}
