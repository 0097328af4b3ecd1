/*
 * Robolectric tests that open engineering mode the way the player does and then post each action
 * to the EvteTecEngineering interface of its page. The player's three menu presses produce an
 * intent, and DiagnosticsActivity is built from exactly that intent. Facts shown by the page are
 * read back from the JSON in the loaded URL's fragment. Actions that return to the player take
 * effect only when its controller is paused and resumed, so those tests cycle it before checking
 * the WebView, the notice or the log.
 */
package com.evtetec.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.update.AdminReceiver
import com.evtetec.player.update.UpdateState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Engineering mode as the player opens it, and each of its page's actions. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /**
     * Controller of the player that opened engineering mode; tests pause and resume it so the
     * player acts on the chosen action.
     */
    private lateinit var player: ActivityController<PlayerActivity>
    private lateinit var diagnostics: DiagnosticsActivity

    @Before
    fun open() {
        Host.device()
        player = Host.launch("https://signage-a.example/")
        // Three menu presses with no time between them fall within the trigger's 3 s window;
        // reusing the started intent keeps whatever extras the player put on it.
        repeat(3) { player.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) }
        val intent = shadowOf(player.get()).nextStartedActivity
        diagnostics = Robolectric.buildActivity(DiagnosticsActivity::class.java, intent).setup().get()
    }

    @After
    fun reset() = Host.reset()

    /**
     * The diagnostics page's WebView is the first child of the content view.
     */
    private val web: WebView get() = diagnostics.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * The facts travel as URL-encoded JSON after the '#' of the last loaded URL, so reading them
     * shows what the page was last given.
     */
    private fun facts(): JSONObject = JSONObject(Uri.decode(shadowOf(web).lastLoadedUrl.substringAfter('#')))

    /**
     * Sends an action as the page script would, then idles the main looper so the handler runs
     * before any assertion.
     */
    private fun act(action: String) {
        Host.postMessage(web, "EvteTecEngineering", JSONObject().put("action", action).toString())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees only the
     * next start.
     */
    private fun started(): Intent? = shadowOf(diagnostics).nextStartedActivity

    @Test
    fun `the page URL carries the facts and the activity serves the asset`() {
        // Besides carrying the facts, the page's own URL must be answered with the asset, whose
        // script posts to EvteTecEngineering, and any other host with 403.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://appassets.androidplatform.net/assets/diagnostics.html?at="))
        val facts = facts()
        assertEquals("1.0.24", facts.getString("shellVersion"))
        assertEquals("https://signage-a.example/", facts.getString("playerUrl"))
        assertFalse(facts.getBoolean("localMute"))
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, Host.request(shadowOf(web).lastLoadedUrl, mainFrame = true))!!
        assertTrue(page.data.readBytes().decodeToString().contains("EvteTecEngineering.postMessage"))
        assertEquals(403, client.shouldInterceptRequest(web, Host.request("https://example.com/"))!!.statusCode)
    }

    @Test
    fun `reload goes back to the player, which reloads on resume`() {
        // reload finishes engineering mode and starts PlayerActivity; the reload line appears in
        // the log only once the player resumes.
        act("reload")
        assertTrue(diagnostics.isFinishing)
        assertEquals(PlayerActivity::class.java.name, started()!!.component!!.className)
        player.pause().resume()
        assertTrue(ShellLog.instance!!.since("").toString().contains("RELOAD after engineering mode"))
    }

    @Test
    fun `clearCache goes back to the player, which clears the cache and restarts the renderer`() {
        // The WebView is captured first to check that clearCache reaches the old one and that,
        // after the looper runs, a new WebView replaces it.
        val before = Page(player.get()).web!!
        act("clearCache")
        player.pause().resume()
        assertTrue(shadowOf(before).wasClearCacheCalled())
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(before, Page(player.get()).web)
    }

    @Test
    fun `reset shows resetting, then builds a new WebView`() {
        val page = Page(player.get())
        val before = page.web!!
        act("reset")
        player.pause().resume()
        // Right after resume the notice shows the resetting text; three seconds of looper time
        // later a new WebView is in place and the notice is gone.
        assertEquals(player.get().getString(R.string.resetting), page.notice.text.toString())
        assertEquals(View.VISIBLE, page.notice.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNotSame(before, page.web)
        assertEquals(View.GONE, page.notice.visibility)
    }

    @Test
    fun `close goes back to the player without an action`() {
        // close leaves PlayerActivity.pendingAction null, so the player has nothing to do on
        // resume.
        act("close")
        assertTrue(diagnostics.isFinishing)
        assertEquals(null, PlayerActivity.pendingAction)
    }

    @Test
    fun `mute and unmute set the local mute that the facts show`() {
        // The facts are read from the URL loaded after each action, so they must follow the stored
        // local mute both ways.
        act("mute")
        assertTrue(ShellSettings.localMute(Host.app))
        assertTrue(facts().getBoolean("localMute"))
        act("unmute")
        assertFalse(facts().getBoolean("localMute"))
    }

    @Test
    fun `settings screens start, and fall back when the first has no activity`() {
        // checkActivities(true) makes a start fail when nothing resolves, and only the stock
        // Settings activity is registered. homeSettings and exit, with no other launcher present,
        // each fall back to ACTION_SETTINGS.
        shadowOf(Host.app).checkActivities(true)
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(ComponentName("com.android.settings", "com.android.settings.Settings"))
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(
            ComponentName("com.android.settings", "com.android.settings.Settings"),
            IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        act("settings")
        assertEquals(Settings.ACTION_SETTINGS, started()!!.action)
        act("homeSettings")
        assertEquals(Settings.ACTION_SETTINGS, started()!!.action)
        act("exit")
        assertEquals(Settings.ACTION_SETTINGS, started()!!.action)
    }

    @Test
    fun `exit starts another launcher when there is one`() {
        // An activity answering MAIN with HOME and DEFAULT counts as another launcher; exit starts
        // it directly and finishes.
        val launcher = ComponentName("com.other.launcher", "com.other.launcher.Home")
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) },
        )
        act("exit")
        assertEquals(launcher, started()!!.component)
        assertTrue(diagnostics.isFinishing)
    }

    @Test
    fun `installUpdate asks the updater for a manual check, releaseDeviceOwner gives up ownership`() {
        val state = UpdateState(Host.app)
        // installUpdate only has to leave some result. The owner is set afterwards so that
        // releaseDeviceOwner has one to give up, after which the result reads device owner
        // released.
        act("installUpdate")
        Host.idleUntil { state.lastResult != null }
        val dpm = Host.app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(Host.app, AdminReceiver::class.java))
        act("releaseDeviceOwner")
        assertEquals("device owner released", state.lastResult)
    }

    @Test
    fun `Back closes engineering mode`() {
        // Unlike the player, engineering mode finishes on Back.
        diagnostics.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(diagnostics.isFinishing)
    }
}
