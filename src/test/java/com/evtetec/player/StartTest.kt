/*
 * Drives PlayerActivity through the host's launcher intent and checks how its start goes. Each
 * test first sets device state with Host.device, then launches with a player URL extra and reads
 * the result through Page. The tests cover several start cases: an allowed URL loads, a URL
 * outside the allowed list is replaced, an old WebView gets a notice, and a new intent is handled.
 * Host.reset after each test clears what lives for the process.
 */
package com.evtetec.player

import android.view.View
import android.view.WindowManager
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.host.ShadowServiceWorkerController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start and new intent. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Clears the updater, shell log, pending action and crash handler, so no test sees the one
     * before it.
     */
    @After
    fun reset() = Host.reset()

    @Test
    fun `the launcher intent's allowed player URL loads with the bridge, the storage channel and the media responder`() {
        Host.device()
        val activity = Host.launch("https://signage-b.example/").get()
        val page = Page(activity)
        // An allowed URL from the extra is loaded exactly as given.
        assertEquals("https://signage-b.example/", page.loadedUrl)
        val web = shadowOf(page.web!!)
        assertNotNull(web.getJavascriptInterface("EvteTecAndroidLegacy"))
        assertNotNull(web.getJavascriptInterface("EvteTecNativeStorageChannel"))
        // The service worker client is set as well, so worker requests reach the app's responder
        // too.
        assertNotNull(ShadowServiceWorkerController.controller.client)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The keep-screen-on flag and the hidden navigation bar are checked bitwise on the window
        // and on the decor view.
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        // The notice stays hidden whenever the player page loads.
        assertEquals(View.GONE, page.notice.visibility)
    }

    @Test
    fun `a URL outside the allowed list is not loaded`() {
        Host.device()
        val page = Page(Host.launch("https://evil.example/").get())
        // The refused URL is replaced by the player URL the test expects by default, not by an
        // empty page.
        assertEquals("https://player.example/", page.loadedUrl)
    }

    @Test
    fun `a WebView older than 61 shows the notice and loads nothing`() {
        // Version 60 is one below the minimum, so the activity must not create a WebView at all.
        Host.device(webViewVersion = "60.0.3112.116")
        val page = Page(Host.launch("https://signage-a.example/").get())
        assertNull(page.web)
        assertEquals(View.VISIBLE, page.notice.visibility)
        val text = page.notice.text.toString()
        // The notice must name both the found version and the required one; the text is passed as
        // the failure message.
        assertTrue(text, "60.0.3112.116" in text && "61" in text)
    }

    @Test
    fun `a new intent with another player URL recreates the activity, the same URL does not`() {
        Host.device()
        // This launch has no extra, so it loads the default URL that the next intent repeats.
        val controller = Host.launch()
        val first = controller.get()
        controller.newIntent(Host.launchIntent("https://player.example/"))
        // The same URL keeps the running instance.
        assertSame(first, controller.get())
        controller.newIntent(Host.launchIntent("https://signage-b.example/"))
        // Recreation happens on a later looper turn, so the test idles until the controller holds
        // a new instance.
        Host.idleUntil { controller.get() !== first }
        assertEquals("https://signage-b.example/", Page(controller.get()).loadedUrl)
    }
}
