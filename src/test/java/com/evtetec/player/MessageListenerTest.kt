/*
 * Robolectric tests, with the WebViewFeature and WebViewCompat shadows in place, of messages
 * posted to the player bridge's message listener rather than to the keyed JavaScript interface.
 * send delivers a message as a frame of a given origin would and returns what the listener sent
 * back once the main looper has run. The tests cover the bootstrap, the origin and main-frame
 * checks, page settling, restart, and an engineering action delivered to DiagnosticsActivity
 * directly.
 */
package com.evtetec.player

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.host.ShadowWebViewCompat
import com.evtetec.player.host.ShadowWebViewFeature
import com.evtetec.player.update.UpdateState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Bridge messages and engineering actions over the message listener, the transport of current WebViews (the host's stand-in). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class MessageListenerTest {
    @After
    fun reset() = Host.reset()

    private val origin = "https://signage-a.example"

    private fun open(): Page {
        Host.device()
        return Page(Host.launch("$origin/").get()).apply { open() }
    }

    /** Posts [message] to the bridge's listener as a frame of [from] would, and returns the replies. */
    private fun send(page: Page, message: JSONObject, from: String = origin, mainFrame: Boolean = true): List<String> {
        // The replies object gathers what the bridge sends back; idling first lets handler-posted
        // replies arrive before messages is read.
        val replies = ShadowWebViewCompat.post(page.web!!, PlayerBridge.NAME, message.toString(), from, mainFrame)
        shadowOf(Looper.getMainLooper()).idle()
        return replies.messages
    }

    private fun message(type: String) = JSONObject().put("type", type)

    @Test
    fun `the bootstrap carries no channel key, info answered over the listener lists restart`() {
        val page = open()
        assertNull(shadowOf(page.web!!).getJavascriptInterface(PlayerBridge.LEGACY_NAME))
        assertTrue(page.scripts.any { "evtetec-android-ready" in it })
        assertTrue(page.scripts.none { PlayerBridge.LEGACY_KEYED in it })
        val info = JSONObject(send(page, message("info")).single())
        assertTrue(info.getJSONArray("capabilities").toString().contains("\"restart\""))
    }

    @Test
    fun `a message from another origin or from a subframe gets no answer`() {
        val page = open()
        assertEquals(emptyList<String>(), send(page, message("info"), from = "https://other.example"))
        assertEquals(emptyList<String>(), send(page, message("info"), mainFrame = false))
    }

    @Test
    fun `pageComplete with the document id settles the page`() {
        val page = open()
        // As the HTTP-cache fallback leaves it.
        page.web!!.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        send(page, message("pageComplete").put("documentId", page.documentId))
        assertEquals(WebSettings.LOAD_DEFAULT, page.web!!.settings.cacheMode)
    }

    @Test
    fun `restart builds a new WebView on the same URL and asks the updater for its check`() {
        val page = open()
        val before = page.web
        send(page, message("restart"))
        assertNotSame(before, page.web)
        assertEquals("$origin/", page.loadedUrl)
        Host.idleUntil { UpdateState(Host.app).lastResult?.endsWith("(after a restart from the CMS)") == true }
    }

    @Test
    fun `engineering mode carries out an action posted to its listener`() {
        // DiagnosticsActivity is built directly with local mute preset, and the action arrives
        // from the app-assets origin. unmute clears the mute and leaves ACTION_RESTART as the
        // player's pending action.
        Host.device()
        ShellSettings.setLocalMute(Host.app, true)
        val diagnostics = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val web = diagnostics.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        ShadowWebViewCompat.post(web, "EvteTecEngineering", """{"action":"unmute"}""", "https://appassets.androidplatform.net")
        assertFalse(ShellSettings.localMute(Host.app))
        assertEquals(PlayerActivity.ACTION_RESTART, PlayerActivity.pendingAction)
    }
}
