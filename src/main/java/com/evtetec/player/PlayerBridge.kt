/*
 * Connects a player page loaded in a WebView to native device services. It accepts messages only
 * from one configured origin. When the WebView supports web message listeners, install registers
 * an origin-scoped listener. Otherwise it adds a JavaScript interface object whose messages must
 * carry a channel key. Both transports parse the JSON body and take a boundary checkpoint, then
 * post to the WebView's thread. There, pageComplete messages go to a completion call and every
 * other type goes to the boundary with an Effects object bound to that body. The returned Binding
 * lets the caller report navigations, inject the bootstrap script and close the boundary.
 */
package com.evtetec.player

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evtetec.player.storage.PlayerDocument
import org.json.JSONObject

/** Native services exposed to the current main-frame origin only. */
object PlayerBridge {

    const val FRAME_ISOLATION_CAPABILITY = "frameIsolation.v1"

    /**
     * Only screenshotRequest builds these here, so maxEdge and maxBytes are already clamped to the
     * ScreenshotEncoding ranges.
     */
    class ScreenshotRequest(val requestId: String, val maxEdge: Int, val maxBytes: Int)

    /**
     * The internal constructor keeps creation inside the module. install creates one per WebView,
     * pairing the boundary with that WebView's bootstrap injector.
     */
    class Binding internal constructor(
        private val boundary: PlayerBridgeBoundary,
        private val inject: () -> Unit,
    ) {
        fun onNavigation(): Boolean = boundary.onNavigation()
        /**
         * Passes the injector to the boundary instead of running it, so the script runs only
         * through the boundary's bootstrap logic.
         */
        fun bootstrap() = boundary.bootstrap(inject)
        fun close() = boundary.close()
    }

    /**
     * NAME is the JavaScript object name for the message listener, LEGACY_NAME is the interface
     * object name, and LEGACY_REPLY is the callback name handed to document.replyScript.
     */
    const val NAME = "EvteTecAndroid"
    const val LEGACY_NAME = "EvteTecAndroidLegacy"
    const val LEGACY_KEYED = "EvteTecAndroidLegacyKeyed"
    private const val LEGACY_REPLY = "EvteTecAndroidLegacyReply"
    const val UPDATE = "update"
    const val REBOOT = "reboot"
    const val RESTART = "restart"
    private const val REBOOT_STATUS = "rebootStatus"

    /** Restart is offered only where the web message listener is supported. */
    fun canRestart(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * Install the transport and seal its trust boundary to [playerOrigin]. Supported WebViews use
     * the origin-scoped message listener; others fall back to a keyed JavaScript interface.
     */
    fun install(
        webView: WebView,
        playerOrigin: String,
        info: () -> JSONObject,
        onAlive: (JSONObject?) -> Unit,
        onScreenshot: ((ScreenshotRequest, (Result<CapturedScreen>) -> Unit) -> Unit)? = null,
        diskFree: () -> Long,
        onRestart: () -> Unit,
        onUpdate: (() -> Unit)? = null,
        updateStatus: (() -> JSONObject)? = null,
        onReboot: ((String?, Boolean) -> Unit)? = null,
        rebootStatus: (() -> String?)? = null,
        decoders: ((onResult: (String) -> Unit) -> Unit)? = null,
        logs: ((since: String, onResult: (String) -> Unit) -> Unit)? = null,
        volume: ((Int) -> Unit)? = null,
        network: ((onResult: (String) -> Unit) -> Unit)? = null,
        wifiProfiles: ((JSONObject, onResult: (String) -> Unit) -> Unit)? = null,
        wifiStatus: ((onResult: (String) -> Unit) -> Unit)? = null,
        legacyKey: LegacyChannelKey? = null,
        document: PlayerDocument,
        onPageComplete: (String) -> Unit = {},
    ): Binding {
        // A new key is created when the caller passes none. The same key then goes to the boundary
        // and, on legacy engines, into the bootstrap script.
        val key = legacyKey ?: LegacyChannelKey()
        // Reads the WebView's URL on each call, so the boundary sees the origin current at check
        // time rather than at install time.
        val currentOrigin = { PlayerUrl.originOf(webView.url) }
        val boundary = PlayerBridgeBoundary(playerOrigin, key, document, currentOrigin)
        // This single check picks the transport and decides whether the bootstrap script carries
        // the key and info.
        val supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

        // Effects bound to one message body, shared by both transports.
        fun effects(body: JSONObject) = object : PlayerBridgeBoundary.Effects {
            override fun alive() = onAlive(body.optJSONObject("status"))
            // Each optional callback that is null turns its effect into a no-op. Effects that
            // answer through reply then send nothing back.
            override fun update() { if (onUpdate != null) onUpdate() }
            override fun updateStatus(reply: (String) -> Unit) {
                if (updateStatus != null) reply(updateStatus().toString())
            }
            override fun reboot(trusted: Boolean) {
                // A missing or empty requestId is passed on as null.
                if (onReboot != null) onReboot(body.optString("requestId").takeIf { it.isNotEmpty() }, trusted)
            }
            override fun rebootStatus(reply: (String) -> Unit) {
                if (rebootStatus != null) {
                    // With no recorded reboot, the reply is
                    // {"type":"rebootStatus","rebootedRequestId":null}.
                    reply(JSONObject().put("type", REBOOT_STATUS).put(
                        "rebootedRequestId",
                        rebootStatus() ?: JSONObject.NULL,
                    ).toString())
                }
            }
            override fun info(reply: (String) -> Unit) = reply(info().toString())
            override fun diskFree(reply: (String) -> Unit) = reply(DiskSpace.answer(diskFree()))
            override fun restart() = onRestart()
            override fun decoders(reply: (String) -> Unit) {
                if (decoders != null) decoders(reply)
            }
            override fun logs(reply: (String) -> Unit) {
                if (logs != null) logs(body.optString("since"), reply)
            }
            override fun volume() {
                // A missing or non-numeric level arrives as -1.
                if (volume != null) volume(body.optInt("level", -1))
            }
            override fun network(reply: (String) -> Unit) {
                if (network != null) network(reply)
            }
            override fun wifiProfiles(reply: (String) -> Unit) {
                if (wifiProfiles != null) wifiProfiles(body, reply)
            }
            override fun wifiStatus(reply: (String) -> Unit) {
                if (wifiStatus != null) wifiStatus(reply)
            }
            override fun screenshot(reply: (String) -> Unit) {
                // A body without a usable requestId gets no reply, because there is nothing to
                // correlate it with.
                val request = screenshotRequest(body) ?: return
                // With no screenshot handler, the page still gets a correlated failure answer
                // carrying this message.
                if (onScreenshot == null) {
                    reply(screenshotAnswer(
                        request.requestId,
                        Result.failure(UnsupportedOperationException("screenshots need Android 8.0")),
                    ))
                } else {
                    onScreenshot(request) { result -> reply(screenshotAnswer(request.requestId, result)) }
                }
            }
        }

        val injectBootstrap: () -> Unit = {
            // Only legacy engines receive the channel key and system info in the bootstrap script.
            val script = PlayerBridgeScripts.bootstrap(
                document,
                key = if (supported) null else key,
                infoJsonQuoted = if (supported) null else JSONObject.quote(info().toString()),
            )
            script?.let { webView.evaluateJavascript(it, null) }
        }
        val binding = Binding(boundary, injectBootstrap)

        if (supported) {
            // The listener is restricted to playerOrigin, and the callback below checks again for
            // a main-frame message from exactly that origin.
            WebViewCompat.addWebMessageListener(
                webView, NAME, setOf(playerOrigin),
            ) { _, message, sourceOrigin, isMainFrame, reply ->
                if (!isMainFrame || sourceOrigin.toString() != playerOrigin) return@addWebMessageListener
                // Captured on the listener thread before parsing and before the post, then handed
                // to the boundary along with the message.
                val checkpoint = boundary.checkpoint()
                // Null data or invalid JSON drops the message silently.
                val body = try { JSONObject(message.data ?: return@addWebMessageListener) } catch (_: Throwable) {
                    return@addWebMessageListener
                }
                // Dispatch happens on the WebView's thread, so boundary calls and replies run
                // there rather than in the listener callback.
                webView.post {
                    if (body.optString("type") == "pageComplete") {
                        boundary.modernComplete(
                            body.optString("documentId"), sourceOrigin.toString(),
                            isMainFrame, checkpoint, onPageComplete,
                        )
                    } else {
                        boundary.modern(
                            body.optString("type"), sourceOrigin.toString(), isMainFrame, checkpoint,
                            effects(body),
                        ) { answer -> reply.postMessage(answer) }
                    }
                }
            }
        } else {
            // Interface methods are called by the WebView on a background thread, which is why
            // LegacyChannel posts its work before touching the boundary's dispatch.
            webView.addJavascriptInterface(
                LegacyChannel(webView, boundary, document, ::effects, onPageComplete),
                LEGACY_NAME,
            )
        }
        return binding
    }

    /**
     * For example, {"requestId":"a"} yields maxEdge 1280 and maxBytes 524288, each then coerced
     * into its range. A requestId over 64 characters yields null.
     */
    internal fun screenshotRequest(body: JSONObject): ScreenshotRequest? {
        // Without a usable requestId no reply can be correlated.
        val requestId = body.optString("requestId").takeIf { it.isNotEmpty() && it.length <= 64 }
            ?: return null
        return ScreenshotRequest(
            requestId = requestId,
            maxEdge = body.optInt("maxEdge", 1280)
                .coerceIn(ScreenshotEncoding.MAX_EDGE_RANGE),
            maxBytes = body.optInt("maxBytes", 524288)
                .coerceIn(ScreenshotEncoding.MAX_BYTES_RANGE),
        )
    }

    internal fun screenshotAnswer(requestId: String, result: Result<CapturedScreen>): String {
        // A success looks like
        // {"type":"screenshot","requestId":"a","ok":true,"jpegBase64":…,"width":…,"height":…}.
        val answer = JSONObject().put("type", "screenshot").put("requestId", requestId)
        result.onSuccess {
            answer.put("ok", true)
                .put("jpegBase64", it.jpegBase64)
                .put("width", it.width)
                .put("height", it.height)
        }
        result.onFailure { failure ->
            answer.put("ok", false)
                .put("error", failure.message ?: failure.javaClass.simpleName)
        }
        return answer.toString()
    }

    /**
     * Fallback object bridge; the boundary checks the message key before a body is forwarded.
     */
    private class LegacyChannel(
        private val webView: WebView,
        private val boundary: PlayerBridgeBoundary,
        private val document: PlayerDocument,
        private val effects: (JSONObject) -> PlayerBridgeBoundary.Effects,
        private val onPageComplete: (String) -> Unit,
    ) {
        @JavascriptInterface
        fun postMessage(message: String) {
            // As in the modern path, the checkpoint is taken before any parsing.
            val checkpoint = boundary.checkpoint()
            val body = try { JSONObject(message) } catch (_: Throwable) { return }
            val key = body.optString("key")
            // The key is checked on the calling thread, so a message with a wrong key is never
            // posted.
            if (!boundary.acceptsLegacy(key, checkpoint)) return
            webView.post {
                if (body.optString("type") == "pageComplete") {
                    boundary.legacyComplete(
                        key, body.optString("documentId"), checkpoint, onPageComplete,
                    )
                } else {
                    boundary.legacy(
                        body.optString("type"), key, checkpoint, effects(body),
                    ) { answer ->
                        document.replyScript(LEGACY_REPLY, JSONObject.quote(answer))
                            ?.let { webView.evaluateJavascript(it, null) }
                    }
                }
            }
        }
    }
}
