/*
 * Serves WebView requests for one fixed host from leased local files, answering GET, HEAD and
 * OPTIONS with CORS and byte-range support. intercept filters by host and logs runtime exceptions,
 * and answer does the work. answer validates the URL and path, checks the lease and its epoch, and
 * resolves any Range. It then builds a body by layering a seeked segment reader, an epoch-checking
 * wrapper, a range wrapper and a logging wrapper. Each outcome is logged, and failures become
 * empty-bodied responses built by error.
 */
package com.evtetec.player.storage

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.Locale

internal class NativeMediaResponder(
    private val registry: NativeStorageRegistry,
    private val playerOrigin: String,
    // Diagnostics: every answered request is reported here with its path, the
    // Range requested, and the outcome of the response.
    private val log: (String) -> Unit = {},
) {
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // A null or different host returns null, so the WebView loads the request itself; the host
        // comparison ignores case.
        if (!request.url.host.equals(HOST, ignoreCase = true)) return null
        val method = request.method
        val path = shortPath(request.url.encodedPath)
        val range = header(request, "Range") ?: "-"
        val origin = header(request, "Origin") ?: "-"
        val label = "$method $path range=$range origin=$origin"
        return try {
            answer(request, label)
        } catch (e: RuntimeException) {
            log("$label -> threw ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
    }

    private fun answer(request: WebResourceRequest, label: String): WebResourceResponse {
        val url = runCatching { URI(request.url.toString()) }.getOrNull()
            ?: return error(label, 400, "unparsable url")
        val method = request.method.uppercase(Locale.ROOT)
        // Only plain https URLs with no explicit port, query or fragment are served.
        if (url.scheme != "https" || url.port != -1 || url.query != null || url.fragment != null)
            return error(label, 400, "bad url ${request.url}")
        val route = MediaPath.parse(url.rawPath.orEmpty()) ?: return error(label, 400, "bad path")
        val found = registry.findLease(route.leaseId, route.sha)
        // route is non-null here, so the policy yields 405, 404, 204 or 200; on a missing lease
        // the registry supplies the reason text for the log.
        val status = MediaRequestPolicy.status(method, route, found != null)
        if (status >= 400) return error(
            label,
            status,
            if (found == null) registry.leaseMiss(route.leaseId, route.sha) else "method",
        )
        // The epoch is checked before OPTIONS is answered, so a stale lease fails even a preflight
        // request with 404.
        found?.let { (_, candidate) ->
            if (!registry.isCurrent(candidate.epoch))
                return error(label, 404, "lease epoch ${candidate.epoch} is stale")
        }
        val cors = MediaResponseHeaders.cors(playerOrigin)
        if (status == 204) return WebResourceResponse(
            "text/plain", "UTF-8", 204, "No Content",
            cors + mapOf(
                "Access-Control-Allow-Methods" to "GET, HEAD, OPTIONS",
                "Access-Control-Allow-Headers" to "Range",
                "Content-Length" to "0",
                "Cache-Control" to "no-store",
            ),
            ByteArrayInputStream(ByteArray(0)),
        )
        val (storage, lease) = found ?: return error(
            label,
            404,
            registry.leaseMiss(route.leaseId, route.sha),
        )
        val requested = header(request, "Range")
        val range = requested?.let {
            ByteRange.parse(it, lease.size) ?: return error(
                label,
                416,
                "size ${lease.size}",
                MediaResponseHeaders.unsatisfiedRange(playerOrigin, lease.size),
            )
        }
        // Content-Length is the range length, or the whole lease size when no Range header was
        // sent.
        val length = range?.length ?: lease.size
        val headers = linkedMapOf(
            "Content-Length" to length.toString(),
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-store",
            "Content-Type" to lease.mimeType,
        )
        headers += cors
        // For start 100 and end 199 of a 1000-byte lease, this header reads bytes 100-199/1000.
        range?.let { headers["Content-Range"] = "bytes ${it.start}-${it.end}/${lease.size}" }
        val body: InputStream = if (method == "HEAD" || length == 0L) {
            // HEAD does not reopen the file. A zero-byte segment returns an empty
            // body with unchanged byte-range metadata.
            ByteArrayInputStream(ByteArray(0))
        } else {
            val file = storage.openFileForLease(route.leaseId, route.sha)
                ?: return error(label, 404, "file did not open")
            // SegmentInputStream seeks when it is constructed, so a failure there is caught here
            // and the opened handle is closed before answering 404.
            try {
                val start = range?.start ?: 0L
                // From the innermost layer out: a segment limited to length bytes from start, then
                // a wrapper that ends the body once registry.isCurrent(lease.epoch) returns false,
                // then the range wrapper, then logging.
                LoggedBody(
                    RangeAppliedInputStream(
                        LeaseBoundInputStream(
                            SegmentInputStream(file, start, length),
                        ) { registry.isCurrent(lease.epoch) },
                        start,
                        length,
                    ),
                    label,
                    length,
                )
            } catch (e: Exception) {
                file.close()
                return error(
                    label,
                    404,
                    "segment failed: ${e.javaClass.simpleName}: ${e.message}",
                )
            }
        }
        // A Range header yields 206 Partial Content; otherwise the response is 200 OK.
        val code = if (range == null) 200 else 206
        val shape = range?.let { "bytes ${it.start}-${it.end}" } ?: "whole"
        log("$label -> $code $shape/${lease.size} ${lease.mimeType}")
        return WebResourceResponse(
            lease.mimeType,
            null,
            code,
            if (range == null) "OK" else "Partial Content",
            headers,
            body,
        )
    }

    /**
     * Diagnostics only: logs how much of the body was read (and skipped)
     * before it ended, failed or was closed.
     */
    private inner class LoggedBody(
        source: InputStream,
        private val label: String,
        private val length: Long,
    ) : FilterInputStream(source) {
        /**
         * These counters and the flag exist only for the single log line that report writes.
         */
        private var read = 0L
        private var skipped = 0L
        private var reported = false

        /**
         * IOExceptions are logged before being rethrown; other exceptions pass through without
         * being logged.
         */
        private inline fun <T> watch(block: () -> T): T = try { block() } catch (e: IOException) {
            report("failed: ${e.message}"); throw e
        }

        private fun report(how: String) {
            // The flag ensures that only the first of ended, failed or closed gets logged.
            if (reported) return
            reported = true
            log("$label body $how after $read of $length bytes (skipped $skipped)")
        }

        /**
         * Each byte read adds one to the count, and -1 logs the end of the body.
         */
        override fun read(): Int = watch { super.read() }.also { n -> if (n >= 0) read += 1L else report("ended") }
        override fun read(buffer: ByteArray, off: Int, len: Int): Int =
            watch { super.read(buffer, off, len) }.also { n ->
                if (n > 0) read += n.toLong() else if (n < 0) report("ended")
            }
        /**
         * Counts the bytes the source reports as skipped, not the number requested.
         */
        override fun skip(n: Long): Long = watch { super.skip(n) }.also { skipped += it }
        override fun close() { report("closed"); super.close() }
    }

    // Error responses carry no CORS headers unless extra supplies them, as the 416 path does.
    private fun error(
        label: String,
        status: Int,
        why: String,
        extra: Map<String, String> = emptyMap(),
    ): WebResourceResponse {
        log("$label -> $status ($why)")
        // Any status not listed here gets the text Forbidden.
        val text = when (status) {
            400 -> "Bad Request"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            416 -> "Range Not Satisfiable"
            else -> "Forbidden"
        }
        return WebResourceResponse(
            "text/plain", "UTF-8", status, text,
            mapOf("Content-Length" to "0", "Cache-Control" to "no-store") + extra,
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    companion object {
        /**
         * Header names are matched ignoring case, and the first match wins.
         */
        private fun header(request: WebResourceRequest, name: String): String? =
            request.requestHeaders.entries.firstOrNull { it.key.equals(name, true) }?.value

        // Shortens each path segment to 8 characters for log labels.
        private fun shortPath(path: String?): String = path.orEmpty().split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { it.take(8) }

        const val HOST = "native-assets.player.example"
    }

    // Reads at most left bytes from the handle after seeking to start; with left at 10, a
    // 4096-byte read asks the handle for only 10 bytes.
    private class SegmentInputStream(
        private val file: StorageFileHandle,
        start: Long,
        private var left: Long,
    ) : InputStream() {
        init { file.seek(start) }
        override fun read(): Int {
            if (left <= 0L) return -1
            return file.read().also { if (it >= 0) left-- }
        }
        override fun read(buffer: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (left <= 0L) return -1
            // left drops only by the bytes actually read, so the stream ends after exactly the
            // requested length unless the file ends first.
            return file.read(buffer, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
        /**
         * Closing the segment closes the underlying file handle.
         */
        override fun close() = file.close()
    }
}
