package com.evtetec.player.host

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Host stand-in: Robolectric's WebView keeps only the last evaluated script. A page evaluates several
 * in a row (bridge bootstrap, then storage bootstrap), so this one keeps them all, with their
 * callbacks, the way the page would have received them, and the names of the Java objects added to it.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        interfaces += name
        super.addJavascriptInterface(obj, name)
    }

    /** The names of the Java objects the app added to this WebView. */
    val interfaces = mutableListOf<String>()

    companion object {
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    }
}
