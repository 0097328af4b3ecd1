package com.evtetec.player.host

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.evtetec.player.PlayerActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Plays the player page, whose JavaScript does not run here: it calls the WebView's clients the app
 * set, answers the document probe, and talks through the Java objects the app added.
 */
class Page(private val activity: PlayerActivity) {
    private val root: ViewGroup get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    val web: WebView? get() = root.getChildAt(0) as? WebView
    val notice: TextView get() = root.getChildAt(root.childCount - 1) as TextView
    val client: WebViewClient get() = shadowOf(web!!).webViewClient
    val loadedUrl: String? get() = web?.let { shadowOf(it).lastLoadedUrl }
    val scripts: List<String> get() = RecordingWebView.scripts.map { it.first }

    /** Main-frame start and commit, then the document probe answered as the page would. */
    fun open(url: String = loadedUrl!!, answer: (String) -> String = { "\"$it\"" }) {
        client.onPageStarted(web!!, url, null)
        client.onPageCommitVisible(web!!, url)
        val (script, callback) = RecordingWebView.scripts.last { PROBE in it.first }
        callback!!.onReceiveValue(answer(Regex("$PROBE',\\{value:'([0-9a-f]{32})'").find(script)!!.groupValues[1]))
    }

    val documentId: String get() = Regex("documentId:'([0-9a-f]{32})'").findAll(scripts.joinToString()).last().groupValues[1]
    val key: String get() = Regex("const k=\"([0-9a-f]{32})\"").findAll(scripts.joinToString()).last().groupValues[1]

    /** Posts [message] through the keyed legacy channel, as the injected wrapper does. */
    fun post(message: JSONObject, key: String? = this.key) {
        if (key != null) message.put("key", key)
        call("EvteTecAndroidLegacy", message.toString())
    }

    fun call(name: String, message: String) = Host.postMessage(web!!, name, message)

    /** The answers the app sent to the page's reply handler [receiver], oldest first. */
    fun replies(receiver: String = "EvteTecAndroidLegacyReply"): List<JSONObject> =
        scripts.mapNotNull { Regex("window\\.$receiver && window\\.$receiver\\((\".*\")\\)\\}\\)\\(\\);$").find(it) }
            .map { JSONObject(JSONArray("[" + it.groupValues[1] + "]").getString(0)) }

    /** Posts [message] and waits for the answer it gets. */
    fun ask(message: JSONObject): JSONObject {
        val before = replies().size
        post(message)
        Host.idleUntil { replies().size > before }
        return replies().last()
    }

    private companion object {
        const val PROBE = "__evtetecDocumentV1"
    }
}
