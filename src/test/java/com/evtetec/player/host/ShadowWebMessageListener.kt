package com.evtetec.player.host

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.WeakHashMap

/**
 * Host stand-in: every current device WebView supports WEB_MESSAGE_LISTENER, Robolectric's reports it
 * unsupported. Named in a test's @Config(shadows), this one reports that feature alone, so the other
 * tests keep the legacy channel.
 */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

/**
 * Host stand-in for the device WebView's message listeners: keeps each listener the app adds, by
 * WebView and name, so a test posts to it as the page would and reads the replies it sends back.
 */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    /** The page's reply proxy: what the app answered, oldest first. */
    class Replies : JavaScriptReplyProxy() {
        val messages = mutableListOf<String>()
        override fun postMessage(message: String) { messages += message }
        override fun postMessage(arrayBuffer: ByteArray) { messages += arrayBuffer.decodeToString() }
    }

    companion object {
        private val listeners = WeakHashMap<WebView, MutableMap<String, WebViewCompat.WebMessageListener>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            listeners.getOrPut(webView) { mutableMapOf() }[jsObjectName] = listener
        }

        /** Posts [data] to [web]'s listener [name] from a frame of [origin]; its replies go to the result. */
        fun post(web: WebView, name: String, data: String, origin: String, mainFrame: Boolean = true): Replies =
            Replies().also { listeners[web]!![name]!!.onPostMessage(web, WebMessageCompat(data), Uri.parse(origin), mainFrame, it) }
    }
}
