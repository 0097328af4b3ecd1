package com.evtetec.player.host

import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evtetec.player.EngineeringFacts
import com.evtetec.player.PlayerActivity
import com.evtetec.player.ShellLog
import com.evtetec.player.update.AppUpdater
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.security.MessageDigest
import java.time.Duration

/** Device state set the way a device has it, and the app started the way the host starts it. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A WebView of [webViewVersion], a locked keyguard, free space, and [uptime] since power-on. */
    fun device(webViewVersion: String = "120.0.6099.43", uptime: Duration = Duration.ofMinutes(15)) {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = webViewVersion },
        )
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // 8 GiB free where the app keeps its files.
        ShadowStatFs.registerStats(app.filesDir, 2_097_152, 2_097_152, 2_097_152)
        ShadowSystemClock.advanceBy(uptime)
        RecordingWebView.scripts.clear()
    }

    /** The manifest's launcher intent, with [playerUrl] as its extra when given. */
    fun launchIntent(playerUrl: String? = null): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .apply { if (playerUrl != null) putExtra("playerUrl", playerUrl) }

    fun launch(playerUrl: String? = null): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, launchIntent(playerUrl)).setup()

    /** Runs the main looper until [done], letting the app's worker threads answer in between. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Calls postMessage on the Java object the app added to [web] as [name], as the page's script does. */
    fun postMessage(web: WebView, name: String, message: String) {
        val channel = shadowOf(web).getJavascriptInterface(name)!!
        channel.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(channel, message)
    }

    /** Lowercase hex SHA-256, as the channel and the storage name their content. */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A WebView's request for [url], as its clients receive one. */
    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), mainFrame: Boolean = false) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }

    /** What lives for the process: the updater, the shell log, a pending action, the crash handler. */
    fun reset() {
        AppUpdater.instance?.stop()
        AppUpdater.instance = null
        ShellLog.instance = null
        PlayerActivity.pendingAction = null
        EngineeringFacts.playerStatus = null
        Thread.setDefaultUncaughtExceptionHandler(null)
        RecordingWebView.scripts.clear()
    }
}
