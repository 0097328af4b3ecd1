/*
 * Carries JSON storage requests from a WebView page into a shared storage registry and sends the
 * replies back as evaluated script. install registers this object as a JavaScript interface and
 * rotates the session, and bootstrap injects a page-side wrapper that stamps each request with the
 * session nonce and epoch. postMessage records the registry epoch and posts the request to the
 * page's thread. There the request is submitted to the registry, parsed and authorized in
 * dispatchAuthorized, and mapped by execute to a storage call. The closed flag, the session epoch
 * and the registry epoch are checked at every hop, so a navigation or close makes any in-flight
 * work unable to reply.
 */
package com.evtetec.player.storage

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.evtetec.player.PlayerUrl
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Binds one WebView page to the active [StorageSession] and [NativeStorageRegistry].
 *
 * The page obtains the storage epoch and session-scoped nonce only from the injected JS, which
 * checks the page origin first. A navigation rotates the session and resets the registry epoch so
 * work from an old generation can no longer publish.
 */
class NativeStorageChannel(
    private val page: NativeStoragePage,
    private val session: StorageSession,
    private val registry: NativeStorageRegistry,
    private val document: PlayerDocument,
    private val ownsDocument: Boolean = false,
    private val log: (String) -> Unit = {},
) {

    // Wraps a WebView as a NativeStoragePage. When no document is passed, it builds a
    // PlayerDocument that reads the origin from the view's current URL, and the channel then owns
    // that document's navigation, bootstrap and close.
    internal constructor(
        view: WebView,
        session: StorageSession,
        registry: NativeStorageRegistry,
        log: (String) -> Unit = {},
        document: PlayerDocument? = null,
    ) : this(
        object : NativeStoragePage {
            override val url: String? get() = view.url
            override fun install(channel: NativeStorageChannel) {
                view.addJavascriptInterface(channel, NAME)
            }
            override fun post(action: () -> Unit) { view.post { action() } }
            override fun evaluate(script: String) { view.evaluateJavascript(script, null) }
        },
        session,
        registry,
        document ?: PlayerDocument(
            playerOrigin = session.playerOrigin,
            currentOrigin = { PlayerUrl.originOf(view.url) },
            evaluate = { script, reply -> view.evaluateJavascript(script) { reply(it) } },
        ),
        ownsDocument = document == null,
        log = log,
    )

    companion object {
        const val NAME = "EvteTecNativeStorageChannel"

        // Counts the entries under /proc/self/fd, which is this process's open file descriptors,
        // and gives -1 when the directory cannot be listed. The count only appears in success
        // logs.
        fun openDescriptors(): Int =
            File("/proc/self/fd").list()?.size ?: -1
        // Commands in this set are not logged when they succeed. They still log when they fail.
        private val QUIET = setOf("job", "hasMany", "stat")
    }
    // Once set, this flag is never cleared. Every entry point checks it, and close uses
    // compareAndSet so teardown runs once even if two callers race.
    private val closed = AtomicBoolean()
    // When install has already reported the first navigation to the owned document, this flag
    // makes the next onNavigation skip both the document and the rotation. Without it, the first
    // commit would be counted twice.
    private var awaitingInitialStart = false

    fun install() {
        if (closed.get()) return
        page.install(this)
        // If the owned document refuses the first navigation, the channel closes instead of rotating.
        if (ownsDocument) {
            if (!document.onNavigation()) return close()
            awaitingInitialStart = true
        }
        rotate()
    }

    /** Publish a navigation commit. Stale futures for the previous page can no longer publish. */
    fun onNavigation() {
        if (closed.get()) return
        if (ownsDocument) {
            // Example: install calls document.onNavigation, sets the flag and rotates. The first
            // onNavigation clears the flag and returns. The second onNavigation calls
            // document.onNavigation and rotates.
            if (awaitingInitialStart) {
                awaitingInitialStart = false
                return
            } else if (!document.onNavigation()) return close()
        }
        rotate()
    }

    // Rotating the session invalidates the nonce and epoch handed to the previous page. Resetting
    // the registry epoch makes every generation captured before this point fail isCurrent.
    private fun rotate() {
        session.rotate()
        registry.resetEpoch()
        log("navigation: storage epoch now ${registry.currentEpoch()}, session ${session.epoch}")
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        if (ownsDocument) document.close()
        // Rotating here as well means replies still queued fail current() in dispatchAuthorized.
        session.rotate()
        registry.resetEpoch()
        log("closed")
    }

    // Compares only origins, so a same-origin path change still counts as showing the player.
    private fun showsPlayer(): Boolean =
        PlayerUrl.originOf(page.url) == session.playerOrigin

    /** Install the wrapper around the already-provided raw channel. */
    fun bootstrap() {
        // An owned document decides when injection runs through its bootstrap callback. Without
        // one, the wrapper is injected at once.
        if (ownsDocument) document.bootstrap { inject() } else inject()
    }

    private fun inject() {
        if (closed.get() || !showsPlayer()) {
            log("bootstrap skipped: ${if (closed.get()) "closed" else "page is ${page.url}"}")
            return
        }
        // The session epoch is read once and baked into the script, so the page keeps sending this
        // value until the next bootstrap.
        val epoch = session.epoch
        log("bootstrap: session $epoch, storage epoch ${registry.currentEpoch()}")
        val nonce = "\"" + currentNonce() + "\""
        // The script repeats the origin check inside the page and does nothing if the raw
        // interface is missing. It wraps each request string in an envelope carrying the nonce and
        // epoch, then fires a ready event so page code knows it can send.
        val script = """
            (function(){const raw=window.$NAME;if(window.location.origin!=="${session.playerOrigin}"||!raw)return;const n=${nonce};const e=$epoch;window.EvteTecNativeStorage={postMessage:function(s){raw.postMessage(JSON.stringify({nonce:n,epoch:e,request:JSON.parse(s)}));}};window.dispatchEvent(new Event('evtetec-native-storage-ready'));})();
        """.trimIndent()
        // guardScript may return null, and then nothing is evaluated.
        document.guardScript(script)?.let(page::evaluate)
    }

    private fun currentNonce(): String = session.currentNonce()

    /** WebView JS bridge. Called on WebView's JS thread and forwarded to the main thread. */
    @JavascriptInterface
    fun postMessage(envelope: String) {
        // Oversized envelopes and traffic arriving after close or document deactivation are
        // discarded before anything is posted.
        if (closed.get() || !document.isActive || !StorageValidation.requestSize(envelope)) return
        // The bridge thread may capture only a protocol generation; the Main lambda re-reads the URL.
        val capturedAtPosting = registry.currentEpoch()
        page.post {
            if (closed.get() || !document.isActive || !showsPlayer() ||
                !registry.isCurrent(capturedAtPosting)) {
                log("request dropped: closed, changed page or stale storage epoch $capturedAtPosting")
                return@post
            }
            // registry.submit drops the work if the captured epoch goes stale in the queue.
            if (!registry.submit(capturedAtPosting, {
                    log("request dropped: storage epoch $capturedAtPosting went stale in the queue")
                },
                {
                // An unparsable envelope ends the task with no reply.
                val env = runCatching { JSONObject(envelope) }.getOrNull() ?: return@submit
                // Malformed envelopes or request ids get no reply at all.
                val request = env.optJSONObject("request") ?: return@submit
                // A request ID must be 1 to 64 characters long, or no reply is sent.
                val requestId = request.optString("requestId").takeIf { it.length in 1..64 } ?: return@submit
                // The reply echoes the envelope's epoch, or -1 when it is absent, so the page can
                // match replies to its own generation.
                val reply = JSONObject()
                    .put("type", "nativeAssetStorage")
                    .put("epoch", env.optLong("epoch", -1))
                    .put("requestId", requestId)
                val command = request.optString("command")
                dispatchAuthorized(
                    nonce = env.optString("nonce"),
                    epoch = env.optLong("epoch", -1),
                    generation = capturedAtPosting,
                    execute = { finish ->
                        try {
                        if (request.optString("type") != "nativeAssetStorage") {
                            throw BridgeFailure("INVALID_REQUEST", "Invalid storage request")
                        }
                        val namespace = request.optString("namespace")
                        if (!StorageValidation.sha(namespace)) {
                            throw BridgeFailure("INVALID_REQUEST", "Invalid namespace")
                        }
                        val payload = request.optJSONObject("payload") ?: throw BridgeFailure(
                            "INVALID_REQUEST", "Invalid payload",
                        )
                        val result = execute(command, payload, namespace, capturedAtPosting)
                        reply.put("ok", true).put("result", result)
                        // Only the first 8 characters of the sha are logged.
                        if (command !in QUIET) log(
                            "$command ${payload.optString("sha").take(8)}" +
                                "${payload.optString("leaseId")} -> $result fds=${openDescriptors()}"
                        )
                        } catch (e: Exception) {
                            log("$command failed: ${e.javaClass.simpleName}: ${e.message}")
                            // Error mapping: a BridgeFailure wins, then a StorageCommandFailure.
                            // Otherwise a NoSuchElementException gives NOT_FOUND and anything else
                            // gives INVALID_REQUEST. For example, an unknown jobId that raises
                            // NoSuchElementException becomes code NOT_FOUND with retryable false.
                            val failure = e as? BridgeFailure
                            val commandFailure = e as? StorageCommandFailure
                            reply.put("ok", false).put("error", JSONObject()
                                .put("code", failure?.code ?: commandFailure?.code
                                    ?: if (e is NoSuchElementException) "NOT_FOUND" else "INVALID_REQUEST")
                                .put("message", failure?.message ?: commandFailure?.message
                                    ?: "Invalid storage request")
                                .put("retryable", failure?.retryable ?: commandFailure?.retryable ?: false))
                        }
                        finish(reply.toString())
                    },
                    reply = { answer ->
                        val quoted = JSONObject.quote(answer)
                        document.replyScript("EvteTecNativeStorageReply", quoted)?.let(page::evaluate)
                    },
                )
                },
            )) log("request dropped: storage stopped")
        }
    }

    /**
     * Authorize twice: before starting work and again as the execution completes on the Main thread.
     * This makes bridge/navigation/session staleness inert rather than publishable.
     */
    internal fun dispatchAuthorized(
        nonce: String,
        epoch: Long,
        generation: Long,
        execute: ((String) -> Unit) -> Unit,
        reply: (String) -> Unit,
    ) {
        // The same check runs before the work and again on the posted reply. A rotate or close in
        // between turns a finished result into a logged drop.
        fun current() = !closed.get() && document.isActive &&
            session.authorized(nonce, epoch) && registry.isCurrent(generation)
        if (!current()) {
            log("request dropped: session $epoch or storage epoch $generation is stale")
            return
        }
        execute { answer ->
            page.post {
                // The origin is also checked again, because the page may have navigated away while
                // the work ran.
                if (current() && showsPlayer()) reply(answer)
                else log("reply dropped: session $epoch or storage epoch $generation is stale, or page changed")
            }
        }
    }

    private fun execute(
        command: String,
        p: JSONObject,
        namespace: String,
        generation: Long,
    ): Any {
        // Lazy, so commands that never touch storage, such as cancel and release, do not call
        // registry.storage.
        val storage by lazy { registry.storage(namespace) }
        return when (command) {
            "hasMany" -> JSONArray().apply {
                storage.hasMany(hashes(p, "shas", 100)).forEach { asset ->
                    put(JSONObject()
                        .put("sha", asset.sha)
                        .put("ready", asset.ready)
                        .put("size", asset.size)
                        .put("mimeType", asset.mimeType ?: JSONObject.NULL)
                        .put("partialBytes", asset.partialBytes))
                }
            }.let { JSONObject().put("assets", it) }
            "ensure" -> JSONObject().put(
                "jobId",
                registry.ensure(storage.namespace, sha(p), nonNegativeLong(p, "size"),
                    string(p, "mimeType", 128), string(p, "url", 8_192), generation),
            )
            "job" -> {
                val job = storage.job(string(p, "jobId", 64))
                JSONObject()
                    .put("jobId", job.jobId)
                    .put("sha", job.sha)
                    .put("state", job.state)
                    .put("doneBytes", job.doneBytes)
                    .put("totalBytes", job.totalBytes)
                    .apply {
                        job.error?.let {
                            put("error", JSONObject()
                                .put("code", it.code)
                                .put("message", it.message)
                                .put("retryable", it.retryable))
                        }
                    }
            }
            "cancel" -> JSONObject().also { registry.cancel(namespace, string(p, "jobId", 64)) }.put("cancelled", true)
            "open" -> storage.open(sha(p), generation)?.let { asset ->
                JSONObject().put("leaseId", asset.leaseId).put("url", asset.url)
                    .put("size", asset.size).put("mimeType", asset.mimeType)
            } ?: JSONObject.NULL
            "release" -> JSONObject().also {
                registry.release(namespace, string(p, "leaseId", 64))
            }.put("released", true)
            "reconcile" -> {
                val planId = string(p, "planId", 128)
                storage.reconcile(planId,
                    active = hashes(p, "active", 4_096),
                    staged = hashes(p, "staged", 4_096),
                )
                JSONObject().put("planId", planId)
            }
            "gc" -> {
                val report = storage.gc(string(p, "planId", 128))
                JSONObject().put("deletedFiles", report.deletedFiles).put("deletedBytes", report.deletedBytes)
            }
            "stat" -> JSONObject().apply {
                val counts = registry.stat(storage.namespace)
                put("availableBytes", counts.availableBytes)
                    .put("reserveBytes", counts.reserveBytes)
                    .put("reservedBytes", counts.reservedBytes)
                    .put("freeBytes", counts.freeBytes)
                    .put("usedBytes", counts.usedBytes)
            }
            else -> throw BridgeFailure("INVALID_REQUEST", "Unknown command")
        }
    }

    // The value must really be a JSON string, so numbers and booleans are rejected. It must also
    // be non-empty and no longer than max.
    private fun string(p: JSONObject, key: String, max: Int): String =
        (p.opt(key) as? String)?.takeIf { it.isNotEmpty() && it.length <= max }
            ?: throw BridgeFailure("INVALID_REQUEST", "Invalid $key")
    // Allows at most 64 characters, then requires StorageValidation.sha to accept the value.
    private fun sha(p: JSONObject): String =
        string(p, "sha", 64).also { if (!StorageValidation.sha(it)) throw BridgeFailure("INVALID_REQUEST", "Invalid sha") }
    // StorageValidation.byteCount signals an invalid value with null, which becomes
    // INVALID_REQUEST.
    private fun nonNegativeLong(p: JSONObject, key: String): Long =
        StorageValidation.byteCount(p.opt(key))
            ?: throw BridgeFailure("INVALID_REQUEST", "Invalid $key")
    // Checks run in order: the key must hold an array, the length is capped before elements are
    // read, any non-string element fails, and validHashes checks the whole list last.
    private fun hashes(p: JSONObject, key: String, max: Int): List<String> {
        val array = p.optJSONArray(key) ?: throw BridgeFailure("INVALID_REQUEST", "Invalid $key")
        if (array.length() > max) throw BridgeFailure("INVALID_REQUEST", "Too many $key")
        return (0 until array.length()).map {
            array.opt(it) as? String ?: throw BridgeFailure("INVALID_REQUEST", "Invalid $key")
        }.also { if (!StorageValidation.validHashes(it, max)) throw BridgeFailure("INVALID_REQUEST", "Invalid $key") }
    }

    /** JS entry point kept for pages that call it; it does nothing. */
    @JavascriptInterface fun requestBootstrap() {}

    // Carries a protocol error code for the reply. It is not retryable unless a caller says so.
    private class BridgeFailure(
        val code: String,
        message: String,
        val retryable: Boolean = false,
    ) : Exception(message)
}
