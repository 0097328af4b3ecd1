package com.evtetec.player

import android.os.Looper
import android.view.View
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.host.RecordingWebView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/**
 * The start command (README): starts the app through the manifest's launcher intent, with
 * -DplayerUrl=… as its extra, lets playback begin, and prints what the screen shows.
 * Left out of the test run; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @After
    fun reset() = Host.reset()

    @Test
    fun start() {
        Host.device(uptime = Duration.ZERO)
        val page = Page(Host.launch(System.getProperty("playerUrl")?.takeIf { it.isNotEmpty() }).get())
        // A power-on start: playback waits for the boot update check, a minute at most.
        val end = System.currentTimeMillis() + 10_000
        while (page.web == null && page.notice.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (page.web == null && page.notice.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        val web = page.web
        if (page.notice.visibility == View.VISIBLE || web == null) {
            println("screen: ${page.notice.text}")
        } else {
            println("loaded: ${page.loadedUrl}")
            println("JavaScript interfaces: ${Shadow.extract<RecordingWebView>(web).interfaces.joinToString()}")
        }
    }
}
