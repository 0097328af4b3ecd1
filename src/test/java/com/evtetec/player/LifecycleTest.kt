/*
 * Robolectric tests of how PlayerActivity handles its page: load errors and the HTTP-cache
 * fallback, commit and watchdog deadlines escalating through recovery, renderer loss, the resumed
 * event and the engineering-mode triggers. Each test launches the player on one URL and drives it
 * through the Page wrapper, its WebViewClient and the main looper's clock. Checks read the
 * WebView's cache mode, the notice view, whether the current WebView is a new instance, and the
 * shell log's text. start leaves the page unopened, so tests that need a confirmed document call
 * page.open first.
 */
package com.evtetec.player

import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebSettings
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Page lifecycle, recovery, engineering triggers and resume. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private lateinit var controller: ActivityController<PlayerActivity>
    private lateinit var page: Page

    @Before
    fun start() {
        Host.device()
        controller = Host.launch("https://signage-a.example/")
        // page.web follows the player's current WebView, so a replaced WebView shows up as a
        // different instance.
        page = Page(controller.get())
    }

    @After
    fun reset() = Host.reset()

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * The shell log's events as text, searched for the recovery lines.
     */
    private fun log(): String = ShellLog.instance!!.since("").toString()

    /**
     * Reports a host-lookup failure on the main-frame request straight to the client, then runs
     * what it posted.
     */
    private fun mainFrameError() {
        val request = Host.request("https://signage-a.example/", mainFrame = true)
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        page.client.onReceivedError(page.web!!, request, error)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `a committed page gets the bridge, then storage, and settles on page complete`() {
        mainFrameError()
        // The first main-frame error makes the load fall back to the HTTP cache, seen as
        // LOAD_CACHE_ELSE_NETWORK.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, page.web!!.settings.cacheMode)
        page.open()
        // Once the document is confirmed, the keyed bridge script must be injected before the
        // native storage script.
        val bridge = page.scripts.indexOfFirst { "EvteTecAndroidLegacyKeyed={" in it }
        val storage = page.scripts.indexOfFirst { "window.EvteTecNativeStorage={" in it }
        assertTrue(bridge in 0 until storage)
        // pageComplete with the current documentId brings back LOAD_DEFAULT and hides the notice.
        page.post(JSONObject().put("type", "pageComplete").put("documentId", page.documentId))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WebSettings.LOAD_DEFAULT, page.web!!.settings.cacheMode)
        assertEquals(View.GONE, page.notice.visibility)
    }

    @Test
    fun `a probe answer that does not match is not trusted`() {
        // The probe answer is a quoted value that is not the document's own marker, so neither the
        // bridge nor the storage script may be injected.
        page.open(answer = { "\"" + "0".repeat(32) + "\"" })
        assertTrue(page.scripts.none { "EvteTecAndroidLegacyKeyed={" in it || "window.EvteTecNativeStorage={" in it })
    }

    @Test
    fun `a second main-frame error waits for the network and retries after 30 s`() {
        // The first error used up the cache fallback, so the second shows the waiting notice; the
        // retry comes at 30 s, not at 29.
        mainFrameError()
        mainFrameError()
        assertEquals(View.VISIBLE, page.notice.visibility)
        assertEquals(controller.get().getString(R.string.waiting_for_network), page.notice.text.toString())
        idleFor(Duration.ofSeconds(29))
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, page.web!!.settings.cacheMode)
        idleFor(Duration.ofSeconds(1))
        assertEquals(WebSettings.LOAD_DEFAULT, page.web!!.settings.cacheMode)
    }

    @Test
    fun `missed commit deadlines reload, then restart the renderer, then also clear the cache`() {
        // The page is never opened, so each 60 s commit deadline is missed. The attempts follow
        // Recovery.forAttempt: a reload, then a new WebView, then clearing the second WebView's
        // cache and building a third.
        idleFor(Duration.ofSeconds(60))
        assertTrue(log().contains("RELOAD after page commit deadline"))
        val first = page.web!!
        idleFor(Duration.ofSeconds(60))
        assertTrue(log().contains("RESTART_RENDERER after page commit deadline"))
        val second = page.web!!
        assertNotSame(first, second)
        idleFor(Duration.ofSeconds(60))
        assertTrue(log().contains("CLEAR_CACHE_AND_RESTART after page commit deadline"))
        assertTrue(shadowOf(second).wasClearCacheCalled())
        assertNotSame(second, page.web)
    }

    @Test
    fun `five minutes without alive starts recovery, alive messages keep it quiet`() {
        page.open()
        // An alive each minute for six minutes keeps the watchdog quiet; 330 s of silence after
        // that, beyond its five minutes, brings a reload.
        repeat(6) {
            idleFor(Duration.ofMinutes(1))
            page.post(JSONObject().put("type", "alive"))
        }
        assertFalse(log().contains("after watchdog"))
        idleFor(Duration.ofSeconds(330))
        assertTrue(log().contains("RELOAD after watchdog"))
    }

    @Test
    fun `a gone renderer gets a new WebView`() {
        val first = page.web!!
        // A crashed renderer is answered with a new WebView on the same player URL.
        page.client.onRenderProcessGone(first, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, page.web)
        assertEquals("https://signage-a.example/", page.loadedUrl)
    }

    @Test
    fun `on resume a confirmed page gets the resumed event`() {
        page.open()
        // A pause and resume injects the resumed event as the last script of the confirmed page.
        controller.pause().resume()
        assertTrue(page.scripts.last().contains("evtetec-android-resumed"))
    }

    /**
     * Sends a full key press, down then up.
     */
    private fun key(code: Int) {
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * A tap dispatches only ACTION_DOWN.
     */
    private fun tap(x: Float, y: Float) {
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)
        controller.get().dispatchTouchEvent(event)
    }

    /**
     * True when the player started DiagnosticsActivity; reading it consumes that start.
     */
    private fun opened(): Boolean =
        shadowOf(controller.get()).nextStartedActivity?.component?.className == DiagnosticsActivity::class.java.name

    @Test
    fun `the menu key three times within 3 s opens engineering mode, slower presses do not`() {
        // Menu presses 1.6 s apart span 3.2 s, past the window. Presses of key code 165 every 0.9
        // s span 1.8 s and open engineering mode.
        repeat(3) { key(KeyEvent.KEYCODE_MENU); idleFor(Duration.ofMillis(1600)) }
        assertFalse(opened())
        repeat(3) { key(165); idleFor(Duration.ofMillis(900)) }
        assertTrue(opened())
    }

    @Test
    fun `Up Up Down Down opens engineering mode`() {
        // Up Up Down is not yet enough; the last Down completes the sequence.
        listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN).forEach(::key)
        assertFalse(opened())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(opened())
    }

    @Test
    fun `five taps in the bottom-right corner open engineering mode, a tap elsewhere starts over`() {
        val root = page.web!!.parent as View
        // The corner point is one pixel in from the root's bottom-right edge. A tap at the
        // top-left after four corner taps starts the count over, so four more fall short and the
        // fifth opens engineering mode.
        val (x, y) = root.width - 1f to root.height - 1f
        repeat(4) { tap(x, y) }
        tap(0f, 0f)
        repeat(4) { tap(x, y) }
        assertFalse(opened())
        tap(x, y)
        assertTrue(opened())
    }

    @Test
    fun `Back never leaves the player`() {
        // Back is consumed: dispatchKeyEvent returns true, the activity keeps running and nothing
        // is started.
        assertTrue(controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(controller.get().isFinishing)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
