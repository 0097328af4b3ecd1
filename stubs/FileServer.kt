// Stand-in for the servers that cannot be had here: the R2 bucket and the release channel host.
// A small HTTPS file server: it serves the files of one folder by path, ignores the query (the
// signature), honours Range (206 with Content-Range, 416 past the end) and sends an ETag.
// Run by hand: java -cp <test class path> stubs.FileServerKt <folder> <PKCS12 keystore> <password> [port]
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class FileServer(private val root: File) {
    /** Each request as "METHOD /path Range", for a caller that wants to see what was asked. */
    val requests = CopyOnWriteArrayList<String>()

    fun start(keystore: File, password: String, port: Int = 443): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use(::serve) }
            start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val range = exchange.requestHeaders.getFirst("Range")
        requests += "$method $path ${range ?: "-"}"
        val file = File(root, path).canonicalFile
        if (method != "GET" && method != "HEAD") return exchange.sendResponseHeaders(405, -1)
        if (!file.path.startsWith(root.canonicalPath + File.separator) || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val size = file.length()
        val headers = exchange.responseHeaders
        headers["ETag"] = "\"$size-${file.lastModified()}\""
        headers["Accept-Ranges"] = "bytes"
        var start = 0L
        var end = size - 1
        var status = 200
        if (range != null) {
            val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range)
            val first = match?.groupValues?.get(1).orEmpty()
            val last = match?.groupValues?.get(2).orEmpty()
            if (first.isEmpty()) start = size - (last.toLongOrNull() ?: 0L).coerceAtMost(size)
            else { start = first.toLong(); if (last.isNotEmpty()) end = minOf(last.toLong(), size - 1) }
            if (match == null || start >= size || start > end) {
                headers["Content-Range"] = "bytes */$size"
                return exchange.sendResponseHeaders(416, -1)
            }
            status = 206
            headers["Content-Range"] = "bytes $start-$end/$size"
        }
        val length = end - start + 1
        if (method == "HEAD") {
            headers["Content-Length"] = length.toString()
            return exchange.sendResponseHeaders(status, -1)
        }
        exchange.sendResponseHeaders(status, if (length == 0L) -1 else length)
        FileInputStream(file).use { input ->
            input.skip(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }
}

fun main(args: Array<String>) {
    FileServer(File(args[0])).start(File(args[1]), args[2], args.getOrNull(3)?.toInt() ?: 443)
    println("serving ${args[0]} on 127.0.0.1:${args.getOrNull(3) ?: 443}")
}
