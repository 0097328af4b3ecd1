package com.evtetec.player.host

import stubs.FileServer
import java.io.File

/**
 * The stubs/ file server standing in for the R2 bucket and the release channel host, started once for
 * the test JVM on 127.0.0.1:443; the JVM's hosts file points both host names here and its trust store
 * holds the server's certificate (pom.xml).
 */
object Servers {
    val root = File(System.getProperty("stub.root", "target/stub-www")).apply { mkdirs() }
    val server: FileServer by lazy {
        FileServer(root).also {
            // A second Robolectric sandbox finds the first one's server, on the same folder, already there.
            try { it.start(File(System.getProperty("javax.net.ssl.trustStore")), "changeit") } catch (_: java.net.BindException) {}
        }
    }

    /** Puts [bytes] at [path] on the server and returns its https URL on [host]. */
    fun put(host: String, path: String, bytes: ByteArray): String {
        server
        File(root, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return "https://$host/$path"
    }
}
