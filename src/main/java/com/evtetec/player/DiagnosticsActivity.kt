/*
 * Runs the engineering mode, in which a WebView loads the diagnostics page from the app's assets
 * under a fixed https origin and receives the device facts in the URL fragment. The page sends
 * JSON messages that name an "action". These arrive through a web message listener where the
 * WebView supports one, or else through a JavaScript interface whose calls are checked on the main
 * thread. In both cases they lead to act(). That method either starts a system screen through
 * open(), which falls back along a list of intents, or returns to PlayerActivity after setting its
 * static pendingAction.
 */
package com.evtetec.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.evtetec.kiosk.ScreenKeeper
import com.evtetec.player.update.AppUpdater

import java.io.ByteArrayInputStream

import org.json.JSONObject

/**
 * The player's engineering mode: a WebView with the diagnostics page from the assets.
 * Each action of the page either opens a system screen or returns to the player
 * with a pending action.
 */
class DiagnosticsActivity : Activity() {
    /**
     * Serves only the app's files under /assets/ on ORIGIN; the client below answers every other
     * request with an empty 403.
     */
    private lateinit var assets: WebViewAssetLoader
    private var webView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenKeeper.keepAwake(this)

        assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        val wv = WebView(this)
        wv.setBackgroundColor(Color.BLACK)
        wv.settings.javaScriptEnabled = true
        wv.settings.allowFileAccess = false
        wv.webViewClient = object : WebViewClient() {
            // Anything the loader does not serve, including any request to another origin, gets an
            // empty 403 response instead of going to the network.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                assets.shouldInterceptRequest(request.url)
                    ?: WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

            // Returning true cancels the navigation, so the page can only move within ORIGIN;
            // links elsewhere are neither followed nor opened outside.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                PlayerUrl.originOf(request.url.toString()) != ORIGIN

            // Returning true keeps the app process alive after the renderer dies; the activity
            // closes because this WebView cannot be used again.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                finish()
                return true
            }
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener accepts messages only from ORIGIN, and messages from subframes are
            // dropped as well.
            WebViewCompat.addWebMessageListener(wv, ACTIONS_BRIDGE, setOf(ORIGIN)) { _, message, _, isMainFrame, _ ->
                if (!isMainFrame) return@addWebMessageListener
                // Data that is not JSON gives null and is ignored; an object without "action"
                // gives an empty string, which act() logs and matches to no branch.
                val action = message.data?.let { runCatching { JSONObject(it) }.getOrNull() }?.optString("action")
                if (action != null) act(action)
            }
        } else {
            // The interface is visible to any page in this WebView, so LegacyActions checks the
            // origin itself.
            wv.addJavascriptInterface(LegacyActions(wv), ACTIONS_BRIDGE)
        }
        setContentView(wv)
        webView = wv
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the page shows current facts after the user comes back from a
        // system screen that an action opened.
        showFacts()
    }

    private fun showFacts() {
        val facts = DiagnosticsFacts.collect(this, ShellSettings.playerUrl(this, null))
        // The engineering facts travel in the same hash as the others.
        val engineering = EngineeringFacts.collect(this)
        // A key present in both collections takes the engineering value, since it is put last.
        for (key in engineering.keys()) facts.put(key, engineering.get(key))
        val encoded = Uri.encode(facts.toString())
        // The timestamp query makes each URL new, so the call loads the page again instead of only
        // changing the fragment of the current one; the page reads the facts from the encoded
        // fragment.
        webView?.loadUrl("$ORIGIN/assets/diagnostics.html?at=${System.nanoTime()}#$encoded")
    }

    /** Carries out an action sent by the diagnostics page. */
    private fun act(action: String) {
        if (action != "close") ShellLog.record("info", "engineering mode: $action")
        when (action) {
            // Back to the player, which carries out the action itself as
            // a pending one.
            "close", PlayerActivity.ACTION_RESET, PlayerActivity.ACTION_CLEAR_CACHE, PlayerActivity.ACTION_RELOAD ->
                backToPlayer(action.takeIf { it != "close" })
            "exit" -> leavePlayer()
            "mute" -> {
                ShellSettings.setLocalMute(this, true)
                // The restart is only left pending for the player; the page stays open and is
                // redrawn.
                PlayerActivity.pendingAction = PlayerActivity.ACTION_RESTART
                showFacts()
            }
            "unmute" -> {
                ShellSettings.setLocalMute(this, false)
                PlayerActivity.pendingAction = PlayerActivity.ACTION_RESTART
                showFacts()
            }
            "homeSettings" -> open(Intent(Settings.ACTION_HOME_SETTINGS), Intent(Settings.ACTION_SETTINGS))
            "settings" -> open(Intent(Settings.ACTION_SETTINGS))
            "overlaySettings" -> open(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
            )
            "xiaomiPermissions" -> open(
                XiaomiPermissions.otherPermissions(this),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
            )
            "installUpdate" -> {
                // With no updater instance nothing is installed, but the refresh below is still
                // scheduled.
                AppUpdater.instance?.installNow()
                // The facts are read again after a pause, to show how the install went.
                webView?.postDelayed({ if (!isFinishing) showFacts() }, UPDATE_REFRESH_MS)
            }
            "releaseDeviceOwner" -> {
                AppUpdater.instance?.releaseDeviceOwner()
                showFacts()
            }
            "xiaomiAutostart" -> open(
                XiaomiPermissions.autostart(),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
            )
            "wifi" -> open(Intent(Settings.ACTION_WIFI_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun backToPlayer(pending: String?) {
        // "close" passes null, which leaves in place any pending action set earlier, such as the
        // restart left by mute.
        if (pending != null) PlayerActivity.pendingAction = pending
        // With CLEAR_TOP and SINGLE_TOP, a PlayerActivity already in the task is brought forward,
        // the activities above it are finished, and the intent goes to that instance instead of a
        // new one.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    /** Leaves for another launcher, or for the system settings when there is none. */
    private fun leavePlayer() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Picks the first home activity from another package, in the order the package manager
        // lists them; with none, the system settings open and this activity stays.
        val other = packageManager.queryIntentActivities(home, PackageManager.MATCH_ALL)
            .firstOrNull { it.activityInfo.packageName != packageName }
        if (other == null) {
            open(Intent(Settings.ACTION_SETTINGS))
            return
        }
        // The explicit component sends the start to that launcher rather than to a chooser or back
        // to this app.
        open(home.setClassName(other.activityInfo.packageName, other.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /** Opens the first of the screens that starts. */
    private fun open(vararg intents: Intent) {
        // Each intent is tried in order and the first that starts ends the loop; when none starts,
        // only log lines remain and nothing opens.
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (_: ActivityNotFoundException) {
                Log.w("EvteTec", "engineering mode: no activity for ${intent.action}")
            } catch (_: SecurityException) {
                Log.w("EvteTec", "engineering mode: not allowed to open ${intent.action}")
            }
        }
    }

    /**
     * Keeps the WebView it was added to, so each call can be matched against the current one.
     */
    private inner class LegacyActions(private val wv: WebView) {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Called on a background thread of the WebView, not the main one; a message that is
            // not JSON is dropped here.
            val action = runCatching { JSONObject(message).optString("action") }.getOrNull() ?: return
            wv.post {
                // On the main thread the WebView's url may be read; the checks drop calls that
                // come after onDestroy cleared webView, while finishing, or while a page of
                // another origin is shown.
                if (webView === wv && !isFinishing &&
                    PlayerUrl.originOf(wv.url) == ORIGIN
                ) {
                    act(action)
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the mode without setting any pending action.
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The WebView is taken off the screen before destroy().
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        // Clearing the field makes later LegacyActions calls fail their identity check.
        webView = null
        super.onDestroy()
    }

    private companion object {
        /**
         * Default domain of WebViewAssetLoader; pages and messages are accepted only from it.
         */
        const val ORIGIN = "https://appassets.androidplatform.net"
        /**
         * Name of the object the page posts to, used in both the listener path and the interface
         * path.
         */
        const val ACTIONS_BRIDGE = "EvteTecEngineering"
        // The pause before the facts are shown again after installUpdate.
        const val UPDATE_REFRESH_MS = 8_000L
    }
}
