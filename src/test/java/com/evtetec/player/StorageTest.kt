/*
 * Exercises the native asset storage that the page reaches through the EvteTecNativeStorageChannel
 * interface, and the media serving behind the WebView and service worker clients. Each request is
 * wrapped with the nonce and epoch read from the scripts the page received. It is posted to the
 * channel, and the test then idles the main looper until a reply with the same requestId arrives
 * on EvteTecNativeStorageReply. Downloads run as jobs: ensure starts one and polls it until it
 * leaves "downloading". Files are uploaded to the stub bucket server, and the resume test seeds a
 * part file before the page opens.
 */
package com.evtetec.player

import android.webkit.WebResourceResponse
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.host.Servers
import com.evtetec.player.host.ShadowServiceWorkerController
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import java.util.Properties
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random

/** Native asset storage and media serving, through the activity's channel and WebView client. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Set by openPage; the resume test writes its files first and only then opens the page.
     */
    private lateinit var page: Page
    /**
     * A 64-character lowercase hex namespace, which the storage accepts, unlike "not-a-hash". It
     * also names the bucket key prefix and the on-disk directory.
     */
    private val namespace = "ab".repeat(32)
    /**
     * Numbers the request ids r1, r2, … within a test, so each reply can be matched to exactly one
     * request.
     */
    private var requests = 0

    /**
     * Only the device is prepared here; each test launches its own page, so files can be placed on
     * disk before the activity starts.
     */
    @Before
    fun start() {
        Host.device()
    }

    /**
     * Launches the activity with an allowed URL, then calls open on the Page.
     */
    private fun openPage() {
        page = Page(Host.launch("https://signage-a.example/").get()).apply { open() }
    }

    @After
    fun reset() = Host.reset()

    /** An object in the bucket, by its signed URL. */
    private fun upload(bytes: ByteArray, sha: String = Host.sha256(bytes)): String =
        Servers.put("media.r2.cloudflarestorage.com", "$namespace/$sha", bytes) + "?X-Amz-Date=20261216&X-Amz-Signature=0123456789abcdef"

    /**
     * Joins every script the page received and takes the last match, so the newest session wins if
     * the script was injected more than once. For example, `const n="<64 hex>";const e=3;` gives
     * the pair (nonce, 3).
     */
    private fun session(): Pair<String, Long> =
        Regex("const n=\"([0-9a-f]{64})\";const e=(\\d+);").findAll(page.scripts.joinToString()).last()
            .let { it.groupValues[1] to it.groupValues[2].toLong() }

    /**
     * Builds {nonce, epoch, request:{type, requestId, command, namespace, payload}} and posts it
     * as a JSON string. It returns the id without waiting. Only the nonce can be overridden; the
     * epoch is always the current session's.
     */
    private fun send(command: String, payload: JSONObject, namespace: String = this.namespace, nonce: String = session().first): String {
        val requestId = "r${++requests}"
        val request = JSONObject().put("type", "nativeAssetStorage").put("requestId", requestId)
            .put("command", command).put("namespace", namespace).put("payload", payload)
        page.call("EvteTecNativeStorageChannel", JSONObject().put("nonce", nonce).put("epoch", session().second).put("request", request).toString())
        return requestId
    }

    /**
     * Waits until a reply with the id appears, then returns the last such reply. If none comes,
     * Host.idleUntil fails with "timed out" after 10 s.
     */
    private fun storage(command: String, payload: JSONObject = JSONObject(), namespace: String = this.namespace): JSONObject {
        val id = send(command, payload, namespace)
        Host.idleUntil { page.replies("EvteTecNativeStorageReply").any { it.getString("requestId") == id } }
        return page.replies("EvteTecNativeStorageReply").last { it.getString("requestId") == id }
    }

    /**
     * Starts an ensure job, then polls "job" until its state is no longer "downloading", and
     * returns that final state, such as ready or failed. With a given sha, upload also stores the
     * bytes under that sha. The download then fetches content whose own hash differs from the
     * name.
     */
    private fun ensure(bytes: ByteArray, sha: String = Host.sha256(bytes), url: String = upload(bytes, sha)): JSONObject {
        val job = storage("ensure", JSONObject().put("sha", sha).put("size", bytes.size).put("mimeType", "video/mp4").put("url", url))
            .getJSONObject("result").getString("jobId")
        var state: JSONObject
        do {
            state = storage("job", JSONObject().put("jobId", job)).getJSONObject("result")
        } while (state.getString("state") == "downloading")
        return state
    }

    /**
     * Calls the page's WebView client directly; the !! makes a missing response fail the test.
     */
    private fun fetch(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse {
        return page.client.shouldInterceptRequest(page.web!!, Host.request(url, method, headers))!!
    }

    @Test
    fun `an ensured file is downloaded, ready, opened and served from its lease`() {
        openPage()
        // A fixed seed gives the same 300,000 bytes on every run.
        val bytes = Random(1).nextBytes(300_000)
        val sha = Host.sha256(bytes)
        assertEquals("ready", ensure(bytes).getString("state"))
        val asset = storage("hasMany", JSONObject().put("shas", JSONArray().put(sha))).getJSONObject("result").getJSONArray("assets").getJSONObject(0)
        assertTrue(asset.getBoolean("ready"))
        assertEquals(bytes.size.toLong(), asset.getLong("size"))
        assertEquals("video/mp4", asset.getString("mimeType"))
        val lease = storage("open", JSONObject().put("sha", sha)).getJSONObject("result")
        val url = lease.getString("url")

        val whole = fetch(url)
        assertEquals(200, whole.statusCode)
        assertTrue(bytes.contentEquals(whole.data.readBytes()))
        // Ranges include both ends: 100-199 is 100 bytes, compared against copyOfRange(100, 200),
        // whose end is exclusive.
        val part = fetch(url, headers = mapOf("Range" to "bytes=100-199"))
        assertEquals(206, part.statusCode)
        assertEquals("bytes 100-199/300000", part.responseHeaders["Content-Range"])
        assertTrue(bytes.copyOfRange(100, 200).contentEquals(part.data.readBytes()))
        // The last valid offset is 299,999, so a range starting at 300,000 cannot be met.
        assertEquals(416, fetch(url, headers = mapOf("Range" to "bytes=300000-")).statusCode)
        assertEquals(204, fetch(url, "OPTIONS").statusCode)
        assertEquals(0, fetch(url, "HEAD").data.readBytes().size)
        assertEquals(405, fetch(url, "POST").statusCode)
        // The service worker path serves the same lease URL, not only the page's WebView client.
        val worker = ShadowServiceWorkerController.controller.client!!.shouldInterceptRequest(Host.request(url))!!
        assertEquals(200, worker.statusCode)

        assertTrue(storage("release", JSONObject().put("leaseId", lease.getString("leaseId"))).getJSONObject("result").getBoolean("released"))
        // Once the lease is released, its URL no longer serves.
        assertEquals(404, fetch(url).statusCode)
    }

    @Test
    fun `stat, reconcile and gc keep what is pinned and delete the rest, cancel answers`() {
        openPage()
        val kept = Random(2).nextBytes(1000)
        val dropped = Random(3).nextBytes(2000)
        ensure(kept)
        ensure(dropped)
        val stat = storage("stat").getJSONObject("result")
        // 1,000 + 2,000 bytes were stored, so at least 3,000 are in use.
        assertTrue(stat.getLong("usedBytes") >= 3000L)
        // 1 shl 30 is 1,073,741,824 bytes.
        assertEquals(1L shl 30, stat.getLong("reserveBytes"))
        // Only kept is listed as active under plan-1; gc for the same plan must then remove
        // dropped.
        storage("reconcile", JSONObject().put("planId", "plan-1").put("active", JSONArray().put(Host.sha256(kept))).put("staged", JSONArray()))
        val gc = storage("gc", JSONObject().put("planId", "plan-1")).getJSONObject("result")
        // The test expects two deleted files from this gc.
        assertEquals(2, gc.getInt("deletedFiles"))
        val assets = storage("hasMany", JSONObject().put("shas", JSONArray().put(Host.sha256(kept)).put(Host.sha256(dropped)))).getJSONObject("result").getJSONArray("assets")
        assertTrue(assets.getJSONObject(0).getBoolean("ready"))
        assertFalse(assets.getJSONObject(1).getBoolean("ready"))
        // Cancelling an unknown job still answers with cancelled true rather than an error.
        assertTrue(storage("cancel", JSONObject().put("jobId", "no-such-job")).getJSONObject("result").getBoolean("cancelled"))
    }

    @Test
    fun `bad requests answer INVALID_REQUEST, a wrong nonce gets no reply, bad content fails its checksum`() {
        openPage()
        // "XYZ" is not a lowercase hex hash, so the request is refused before any file access,
        // with ok false.
        val badSha = storage("open", JSONObject().put("sha", "XYZ"))
        assertEquals("INVALID_REQUEST", badSha.getJSONObject("error").getString("code"))
        assertFalse(badSha.getBoolean("ok"))
        assertEquals("INVALID_REQUEST", storage("stat", namespace = "not-a-hash").getJSONObject("error").getString("code"))

        // Counts replies before the bad request, since a missing reply cannot be waited for.
        val before = page.replies("EvteTecNativeStorageReply").size
        // This nonce is not the one read from the session script.
        send("stat", JSONObject(), nonce = "0".repeat(64))
        // The sleep gives the app's worker threads time, and idleUntil { true } then runs the main
        // looper once. Any reply would have arrived by then.
        Thread.sleep(200)
        Host.idleUntil { true }
        assertEquals(before, page.replies("EvteTecNativeStorageReply").size)

        val bytes = Random(4).nextBytes(5000)
        // A hash of other bytes, so the downloaded 5,000 bytes cannot match the name they were
        // ensured under.
        val wrong = Host.sha256(Random(5).nextBytes(10))
        val failed = ensure(bytes, wrong)
        assertEquals("failed", failed.getString("state"))
        assertEquals("CHECKSUM_MISMATCH", failed.getJSONObject("error").getString("code"))
    }

    @Test
    fun `a download cut short resumes with a Range request`() {
        val bytes = Random(6).nextBytes(200_000)
        val sha = Host.sha256(bytes)
        val url = upload(bytes)
        // The checkpoint's validator must carry the object's real ETag, read with a HEAD request,
        // or the resume has nothing to compare with.
        val etag = (URL(url).openConnection() as HttpsURLConnection).run { requestMethod = "HEAD"; getHeaderField("ETag") }
        // What a download cut short at 80,000 bytes leaves behind: the part file and its checkpoint.
        val partial = File(Host.app.filesDir, "evtetec-media/v1/$namespace/partial").apply { mkdirs() }
        // The part file holds the first 80,000 of the 200,000 bytes.
        File(partial, "$sha.part").writeBytes(bytes.copyOf(80_000))
        File(partial, "$sha.meta.properties").outputStream().use {
            Properties().apply {
                // The checkpoint matches the part file: full size 200,000, offset 80,000, and the
                // validator written as "etag:" plus the ETag.
                putAll(mapOf("size" to "200000", "mime" to "video/mp4", "offset" to "80000", "validator" to "etag:$etag"))
            }.store(it, null)
        }
        // The page opens only after the files exist, so the storage finds them when it starts.
        openPage()
        val partialBytes = storage("hasMany", JSONObject().put("shas", JSONArray().put(sha))).getJSONObject("result")
            .getJSONArray("assets").getJSONObject(0).getLong("partialBytes")
        // The seeded part is reported before any download runs.
        assertEquals(80_000L, partialBytes)
        assertEquals("ready", ensure(bytes, sha, url).getString("state"))
        // The server's log shows that the rest, from byte 80,000 on, was requested rather than the
        // whole object.
        assertTrue(Servers.server.requests.contains("GET /$namespace/$sha bytes=80000-"))
    }
}
