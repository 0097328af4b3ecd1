package com.evtetec.player

import android.annotation.SuppressLint
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.evtetec.kiosk.CrashRestarter
import com.evtetec.kiosk.PlayerWatchdog
import com.evtetec.kiosk.ScreenKeeper
import com.evtetec.kiosk.WebViewVersionGate
import com.evtetec.player.storage.AndroidDirectorySync
import com.evtetec.player.storage.AndroidStorageFileAccess
import com.evtetec.player.storage.NativeMediaResponder
import com.evtetec.player.storage.NativeStorageChannel
import com.evtetec.player.storage.NativeStorageRegistry
import com.evtetec.player.storage.PlayerDocument
import com.evtetec.player.storage.R2Transport
import com.evtetec.player.storage.StorageSession
import com.evtetec.player.update.AdminReceiver
import com.evtetec.player.update.AppUpdater
import com.evtetec.player.update.UpdateChecks
import com.evtetec.player.wifi.ShellWifi
import com.evtetec.player.wifi.WifiPlan

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

// The activity that shows the player page in a WebView and recovers it when
// it stops. The page's status reports and a probe of its script feed the
// watchdog, and a commit deadline catches a main frame that never commits.
// The decisions are PlayerWatchdog's and Recovery's; this class feeds them
// facts and carries out their verdicts.
class PlayerActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    // Everything bound to one WebView. Load callbacks, deadlines and late
    // replies carry the owner they were created for and are ignored once that
    // owner is no longer the one on screen.
    private class PlaybackView(val view: WebView) {
        lateinit var lifecycle: PlayerLoadOwner
        var retry: Runnable? = null
        var deadline: Runnable? = null
        var replacement: Runnable? = null
        var disposed = false
        var document: PlayerDocument? = null
    }

    private lateinit var root: FrameLayout

    // The playback view on screen, or null while there is none.
    private var playback: PlaybackView? = null

    private val webView: WebView? get() = playback?.view
    private lateinit var playerUrl: String
    private lateinit var notice: TextView
    private var webViewVersion = ""
    private var playbackStarted = false
    private var screenCapture: ScreenCapture? = null
    private var nativeStorage: NativeStorageRegistry? = null
    private val reboots by lazy {
        RebootRequests(
            store = ShellSettings.rebootStore(this),
            deviceOwner = this::isDeviceOwner,
            uptimeMs = SystemClock::elapsedRealtime,
            reboot = {
                val dp = getSystemService(DevicePolicyManager::class.java)!!
                dp.reboot(ComponentName(this, AdminReceiver::class.java))
            },
        )
    }

    /**
     * A single thread, so bridge work runs one task at a time, in the order it was submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val shellWifi by lazy { ShellWifi(this) }

    private fun isDeviceOwner(): Boolean {
        val dp = getSystemService(DevicePolicyManager::class.java)
        return dp != null && dp.isDeviceOwnerApp(packageName)
    }

    // How long the page may go without a sign of life before recovery starts.
    private val watchdog = PlayerWatchdog(
        timeoutMs = WATCHDOG_TIMEOUT_MS,
        now = { SystemClock.elapsedRealtime() },
    )

    private var commitFailures = 0

    // The corner trigger's size scales with the screen density.
    private val triggers by lazy { EngineeringTriggers(resources.displayMetrics.density * CORNER_DP) }

    // A 1x1 transparent bitmap shown instead of the default video poster.
    private val transparentPoster by lazy {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.TRANSPARENT) }
    }

    private val watchdogTick = object : Runnable {
        override fun run() {
            // Read once, so the recovery below acts on the surface seen at the start of this tick.
            val playback = this@PlayerActivity.playback
            if (playback != null) {
                watchdog.check()?.let { attempt ->
                    recover(playback, Recovery.forAttempt(attempt), "watchdog", attempt)
                }
            }
            // Probing does not depend on a surface: probe() returns at once when there is none.
            // The tick reposts itself every 30 s until onDestroy removes all callbacks.
            if (watchdog.wantsProbe()) probe()
            handler.postDelayed(this, WATCHDOG_CHECK_MS)
        }
    }

    // Asks the page whether the player script is still there. The checkpoint
    // and the owner bind the reply: one still in flight when the WebView is
    // recreated must not vouch for the page that replaced it.
    private fun probe() {
        // The checkpoint is taken before the script is sent. A reply that arrives after a new load
        // or a new WebView fails the comparison and is not counted as a sign of life.
        val playback = this.playback ?: return
        val page = playback.lifecycle.checkpoint()
        if (!current(playback, page)) return
        playback.view.evaluateJavascript(PlayerWatchdog.PROBE_SCRIPT) { result ->
            if (!current(playback, page)) return@evaluateJavascript
            watchdog.probeAnswered(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Installed before anything that can throw, so a crash at startup is
        // restarted like any other.
        CrashRestarter.install(this)

        // The updater outlives the activity within the process, so its absence
        // marks the first start of this process.
        val firstStart = AppUpdater.instance == null
        if (ShellLog.instance == null) {
            ShellLog.instance = ShellLog(
                ShellSettings.shellLogFile(this),
                System::currentTimeMillis,
            )
        }
        if (firstStart) {
            val candidate = UpdateChecks.startedByPowerOn(
                SystemClock.elapsedRealtime(),
            )
            // The same shell version goes into the user agent and the capabilities.
            ShellLog.record(
                "info",
                if (candidate) "box started; the shell started the player" else "shell started",
                mapOf("shellVersion" to BuildConfig.VERSION_NAME),
            )
        }

        // One updater per process: an activity that is created again must not
        // start a second one.
        if (firstStart) AppUpdater(this).also {
            it.start()
            AppUpdater.instance = it
        }

        ScreenKeeper.keepAwake(this)
        ScreenKeeper.showOverLockScreen(this)

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        notice = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.BLACK)
            textSize = 28f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        root.addView(notice, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        playerUrl = ShellSettings.playerUrl(this, intent)

        // A WebView too old to run the player shows a notice instead.
        webViewVersion = WebViewVersionGate.versionOf(
            WebViewCompat.getCurrentWebViewPackage(this)?.versionName,
            runCatching { WebSettings.getDefaultUserAgent(this) }.getOrNull(),
        ).orEmpty()
        if (!WebViewVersionGate.isSupported(webViewVersion)) {
            showNotice(
                getString(
                    R.string.webview_too_old,
                    webViewVersion.ifEmpty { "?" },
                    WebViewVersionGate.MIN_MAJOR,
                ),
            )
            // Returning here skips the watchdog tick and playback altogether, so the notice stays
            // on screen.
            return
        }

        if (ScreenCapture.isSupported()) screenCapture = ScreenCapture(this, handler)

        // On a power-on start the updater checks first. Playback starts when
        // it answers that it is not applying an update, or after a minute at
        // the latest.
        val updater = AppUpdater.instance
        if (
            firstStart &&
            updater != null &&
            UpdateChecks.startedByPowerOn(SystemClock.elapsedRealtime())
        ) {
            // Both paths end in startPlayback, which runs only once. When the updater answers that
            // it is applying an update, only this 60 s timeout starts playback.
            handler.postDelayed(startPlaybackTask, UpdateChecks.BOOT_WAIT_MS)
            updater.checkAtBoot { applying -> if (!applying) handler.post(startPlaybackTask) }
        } else {
            startPlayback()
        }
    }

    // Starts playback once. Both the boot timeout and the updater's answer may
    // call it, so the second call does nothing, and a destroyed activity does
    // not start.
    private fun startPlayback() {
        if (playbackStarted || isDestroyed) return
        playbackStarted = true
        // Cancels the boot timeout when the updater answered first, so it cannot fire later.
        handler.removeCallbacks(startPlaybackTask)
        if (webView == null) createWebView()
        handler.postDelayed(watchdogTick, WATCHDOG_CHECK_MS)
    }

    private val startPlaybackTask = Runnable { startPlayback() }

    // A new intent with a different player address rebuilds the activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = ShellSettings.playerUrl(this, intent)
        if (url != playerUrl) recreate()
    }

    override fun onResume() {
        super.onResume()
        // An action chosen in the diagnostics activity runs when the player
        // comes back to the front.
        engineeringAction(pendingAction)
        // Tells the page that it was resumed, if the page wants to know.
        val playback = playback ?: return
        val document = playback.document ?: return
        PlayerBridgeScripts.resumed(document)?.let { playback.view.evaluateJavascript(it, null) }
    }

    private fun engineeringAction(action: String?) {
        pendingAction = null
        val playback = playback ?: return
        when (action) {
            ACTION_RELOAD ->
                recover(playback, Recovery.RELOAD, "engineering mode", 1)
            ACTION_CLEAR_CACHE ->
                recover(playback, Recovery.CLEAR_CACHE_AND_RESTART, "engineering mode", 1)
            // Local web state cleared and the player loaded fresh.
            ACTION_RESET -> reset(playback)
            // A fresh surface without touching the stored state.
            ACTION_RESTART -> recreateWebView(playback, "engineering restart")
        }
    }

    // Clears the cache, web storage and cookies, then builds a new WebView
    // after a short pause, without ending the process.
    private fun reset(owner: PlaybackView) {
        if (playback != owner) return
        // The owner is closed first so its late callbacks are ignored. Pending loads and a
        // scheduled replacement are then cancelled, so no second view is built during the pause.
        owner.lifecycle.close()
        cancelLoads(owner)
        owner.replacement?.let { handler.removeCallbacks(it) }
        // Cleared while the view still exists; disposeView destroys it on the next line.
        owner.view.clearCache(true)
        disposeView(owner)
        watchdog.forget()
        EngineeringFacts.playerStatus = null
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        showNotice(getString(R.string.resetting))
        // Until this runs, playback still points to the disposed owner, so the back key stays
        // consumed. If another path changed playback during the 3 s pause, this does nothing.
        handler.postDelayed({
            if (!isDestroyed && playback == owner) {
                playback = null
                hideNotice()
                createWebView()
            }
        }, RESET_SETTLE_MS)
    }

    private fun openEngineeringMode() {
        startActivity(Intent(this, DiagnosticsActivity::class.java))
    }

    // Builds a WebView for the player page together with everything bound to
    // it: the storage channel, the media responder, the bridge and the page
    // bootstrap. The origin comes from the configured address, so the bridge
    // can reject other sources.
    private fun createWebView(
        spec: PlayerLoadSpec = PlayerLoadSpec(
            url = playerUrl,
            fromCache = !isOnline(),
            reason = "initial",
        ),
    ) {
        // A configured address without an origin throws here instead of loading a page the bridge
        // could not check.
        val origin = PlayerUrl.originOf(playerUrl)
            ?: throw IllegalArgumentException("player URL without an origin: $playerUrl")
        spec.validated(origin)

        @SuppressLint("SetJavaScriptEnabled")
        val raw = WebView(this)
        val playbackView = PlaybackView(raw)
        raw.setBackgroundColor(Color.BLACK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            raw.defaultFocusHighlightEnabled = false
        }
        raw.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // A kiosk plays video without waiting for a tap.
            mediaPlaybackRequiresUserGesture = false
            // A secure player page may not load insecure subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            userAgentString = "${WebSettings.getDefaultUserAgent(this@PlayerActivity)} EvteTec-Player/${BuildConfig.VERSION_NAME} (android)"
        }
        val dataDir = filesDir
        // One registry per activity, reused by every WebView built later. It is shut down only in
        // onDestroy.
        val nativeStorage = this.nativeStorage ?: NativeStorageRegistry(
            filesDir = dataDir,
            availableSpace = { StatFs(dataDir.absolutePath).availableBytes },
            transport = R2Transport(),
            directorySync = AndroidDirectorySync(),
            files = AndroidStorageFileAccess(dataDir),
        ).also { this.nativeStorage = it }
        // Media diagnostics under one tag, readable over adb.
        val mediaLog: (String) -> Unit = { message -> Log.i(MEDIA_LOG_TAG, message) }

        val document = PlayerDocument(
            origin,
            { PlayerUrl.originOf(raw.url) },
            { script, answer -> raw.evaluateJavascript(script) { answer(it) } },
        )
        playbackView.document = document
        val channel = NativeStorageChannel(raw, StorageSession(origin), nativeStorage, mediaLog, document)
        channel.install()

        val responder = NativeMediaResponder(
            registry = nativeStorage,
            playerOrigin = origin,
            log = mediaLog,
        )
        val capture = screenCapture
        // Assigned further down, after the bridge exists. The bridge must not call pageCommitted
        // before then, or the lateinit read throws.
        lateinit var bootstrap: PlayerPageBootstrap
        val bridge = PlayerBridge.install(
            webView = raw,
            playerOrigin = origin,
            info = {
                JSONObject()
                    .put("platform", "android")
                    .put("shellVersion", BuildConfig.VERSION_NAME)
                    .put("webViewVersion", webViewVersion)
                    .put("localMute", ShellSettings.localMute(this))
                    .put(
                        "capabilities",
                        JSONArray()
                            .put(DiskSpace.CAPABILITY)
                            .put("nativeAssetStorage.v1")
                            .put(PlayerBridge.FRAME_ISOLATION_CAPABILITY)
                            .apply {
                                // The capabilities are built on every call, so device-owner status
                                // and updater state are read afresh each time.
                                if (capture != null) put("screenshot")
                                if (PlayerBridge.canRestart()) put(PlayerBridge.RESTART)
                                if (AppUpdater.instance?.enabled == true) put(PlayerBridge.UPDATE)
                                // Only a device owner may reboot the box.
                                if (isDeviceOwner()) put(PlayerBridge.REBOOT)
                                put(DecoderReport.CAPABILITY)
                                put(ShellLog.CAPABILITY)
                                put(ShellVolume.CAPABILITY)
                                put(ShellNetwork.CAPABILITY)
                                put(WifiPlan.CAPABILITY)
                            },
                    )
            },
            onAlive = { status ->
                // A status from a surface that is no longer on screen says
                // nothing about the one that is.
                if (current(playbackView)) {
                    // A null status still counts as a sign of life; it just leaves the shown
                    // status as it was.
                    status?.let { EngineeringFacts.playerStatus = it }
                    watchdog.alive()
                }
            },
            onScreenshot = if (capture == null) null else { request, reply -> capture.capture(request.maxEdge, request.maxBytes, reply) },
            diskFree = { DiskSpace.freeBytes(filesDir) },
            // A request from a surface that has been replaced must not restart
            // the fresh page.
            onRestart = {
                if (current(playbackView)) {
                    recreateWebView(playbackView, "CMS restart")
                    AppUpdater.instance?.checkAfterCmsRestart()
                }
            },
            onUpdate = { AppUpdater.instance?.checkForCms() },
            updateStatus = AppUpdater.instance?.let { updater -> { updater.status() } },
            onReboot = { replyTo, reply ->
                val result = reboots.handle(replyTo, reply)
                Log.i("EvteTec", "reboot request $replyTo: $result")
                ShellLog.record(
                    "info",
                    "reboot request: $result",
                    when {
                        // requestId is logged only when the page gave one.
                        replyTo != null -> mapOf("requestId" to replyTo)
                        else -> emptyMap()
                    },
                )
            },
            rebootStatus = { reboots.lastTaken() },
            decoders = { reply -> background({ DecoderReport.answer(ShellDecoders.report()) }, reply) },
            logs = { since, reply ->
                background(
                    {
                        ShellLog.answer(
                            ShellLog.instance?.since(since) ?: JSONArray(),
                        )
                    },
                    reply,
                )
            },
            // Logged, so that a volume change can be traced afterwards.
            volume = { percent ->
                val answer = ShellVolume.apply(this, percent)
                Log.i("EvteTec", "volume $percent: $answer")
                ShellLog.record("info", "volume $percent: $answer", emptyMap())
            },
            network = { reply ->
                background(
                    { ShellNetwork.read(this) },
                    reply,
                )
            },
            wifiProfiles = { body, reply -> background({ shellWifi.apply(body) }, reply) },
            wifiStatus = { reply -> background({ shellWifi.status() }, reply) },
            document = document,
            onPageComplete = { pageIdentity -> bootstrap.pageComplete(pageIdentity) },
        )
        playbackView.lifecycle = PlayerLoadOwner(
            origin,
            spec,
            document,
            {
                val navigated = bridge.onNavigation()
                // The storage channel learns of a navigation only when the bridge reports one.
                if (navigated) channel.onNavigation()
                navigated
            },
            {
                bridge.close()
                channel.close()
            },
            { next, waitForRetry -> scheduleReplacement(playbackView, next, waitForRetry) },
        )
        bootstrap = PlayerPageBootstrap(
            origin,
            document,
            playbackView.lifecycle,
            { raw.url },
            { current(playbackView) },
            { pageCommitted(playbackView) },
            bridge::bootstrap,
            channel::bootstrap,
            {
                // The network notice stays up when the main frame failed.
                if (!playbackView.lifecycle.mainFrameFailed) hideNotice()
                // Back to normal cache use once the page has finished.
                raw.settings.cacheMode = WebSettings.LOAD_DEFAULT
                playbackView.lifecycle.finished()
            },
        )

        // Service worker fetches bypass the WebViewClient below; they go
        // through the same responder.
        ServiceWorkerController.getInstance().setServiceWorkerClient(
            object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
                    responder.intercept(request)
            },
        )

        raw.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                responder.intercept(request)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Callbacks from a replaced WebView are dropped. A start the load owner rejects
                // neither feeds the watchdog nor moves the deadline.
                if (view != raw || !current(playbackView)) return
                if (!playbackView.lifecycle.started(url)) return
                // A started load is progress: feed the page watchdog and push
                // the commit deadline out. If the matching commit never
                // arrives, that deadline fires and recovery takes over.
                watchdog.pageLoading()
                cancelLoads(playbackView)
                armCommitDeadline(playbackView)
            }

            // Main-frame navigations are left to the load owner to allow or
            // refuse; a WebView that is not the current one loads nothing.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the navigation; false lets subframes load without asking
                // the load owner.
                if (view != raw || !current(playbackView)) return true
                if (!request.isForMainFrame) return false
                return playbackView.lifecycle.requested(request.url.toString(), request.method)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors of subresources do not trigger a retry; only a failed main frame does.
                if (view != raw || !current(playbackView) || !request.isForMainFrame) return
                val page = playbackView.lifecycle.checkpoint()
                // When the load owner returns a spec, it is loaded on the next turn of the looper
                // instead of after the 30 s wait.
                playbackView.lifecycle.networkError()?.let { spec ->
                    handler.post {
                        // Only for the page the error belonged to.
                        if (current(playbackView, page)) loadPlayer(playbackView, spec)
                    }
                    return
                }
                watchdog.networkFailed()
                cancelLoads(playbackView)
                showNotice(getString(R.string.waiting_for_network))
                val retry = Runnable {
                    if (current(playbackView, page)) {
                        // The offline state is read when the retry fires, so a network that came
                        // back during the wait loads from the network.
                        val next = playbackView.lifecycle.retry(fromCache = !isOnline())
                        loadPlayer(playbackView, next)
                    }
                }
                handler.postDelayed(retry, NETWORK_RETRY_MS)
                playbackView.retry = retry
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Same-origin history changes only; other origins never get the bridge bootstrap.
                if (view != raw || !current(playbackView) || PlayerUrl.originOf(url) != origin) return
                bootstrap.bootstrap(url)
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                if (view != raw || !current(playbackView) || PlayerUrl.originOf(url) != origin) return
                bootstrap.bootstrap(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (view != raw || !current(playbackView)) return
                bootstrap.bootstrap(url)
            }

            // Returning true keeps the app alive when the renderer is gone; a
            // new player view takes its place.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (view == raw && current(playbackView)) {
                    // didCrash exists from API 26; on older systems every loss is logged as ended
                    // by the system.
                    val reason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()) {
                        "the WebView renderer crashed; new player view"
                    } else {
                        "the system ended the WebView renderer; new player view"
                    }
                    ShellLog.record("error", reason)
                    recreateWebView(playbackView, "renderer gone")
                }
                // Returned for stale views too. Returning false would let the system end the whole
                // app process.
                return true
            }
        }
        raw.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap = transparentPoster

            // Page dialogs are cancelled without showing anything.
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
                result.cancel().let { true }

            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
                result.cancel().let { true }

            override fun onJsPrompt(
                view: WebView,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult,
            ): Boolean = result.cancel().let { true }

            override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
                result.cancel().let { true }
        }
        // Index 0 puts the WebView under the notice, so a visible notice covers the page.
        root.addView(raw, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Set before loading, since loadPlayer does nothing unless this view is current.
        playback = playbackView
        loadPlayer(playbackView, spec)
    }

    // Runs the work on the io thread and hands its answer back on the main
    // thread while the activity is alive.
    private fun background(work: () -> String, reply: (String) -> Unit) {
        // The io thread is shut down in onDestroy. A task submitted after that is rejected, and
        // the catch below logs it.
        if (isDestroyed || io.isShutdown) return
        try {
            io.execute {
                val answer = work()
                // The answer is posted back to the main thread and is dropped once the activity is
                // destroyed.
                handler.post { if (!isDestroyed) reply(answer) }
            }
        } catch (error: Throwable) {
            Log.w("EvteTec", "bridge work refused: $error")
        }
    }

    /**
     * Without a page argument the owner's present checkpoint is used. The check then comes down to
     * the activity being alive, the owner being the one on screen (by identity), and the load
     * owner accepting that checkpoint. Callers that captured an earlier checkpoint pass it, so
     * work begun for an older page is dropped.
     */
    private fun current(owner: PlaybackView, page: Long = owner.lifecycle.checkpoint()): Boolean =
        !isDestroyed && playback === owner && owner.lifecycle.current(page)

    private fun loadPlayer(owner: PlaybackView, spec: PlayerLoadSpec) {
        if (!current(owner)) return
        owner.lifecycle.load(spec) { load ->
            owner.view.settings.cacheMode = if (load.fromCache) {
                WebSettings.LOAD_CACHE_ELSE_NETWORK
            } else {
                WebSettings.LOAD_DEFAULT
            }
            watchdog.pageLoading()
            cancelLoads(owner)
            armCommitDeadline(owner)
            owner.view.loadUrl(load.url)
        }
    }

    // Whether the active network is connected; true when that cannot be told.
    private fun isOnline(): Boolean {
        // When the state cannot be read, the device counts as online, so loads use the network
        // rather than the cache.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return cm.activeNetworkInfo?.isConnected ?: true
    }

    private fun cancelLoads(owner: PlaybackView) {
        owner.deadline?.let(handler::removeCallbacks)
        owner.retry?.let(handler::removeCallbacks)
        owner.deadline = null
        owner.retry = null
    }

    private fun armCommitDeadline(owner: PlaybackView) {
        owner.deadline?.let(handler::removeCallbacks)
        val page = owner.lifecycle.checkpoint()
        val deadline = Runnable {
            if (!current(owner, page)) return@Runnable
            // Counts missed commits across recreated WebViews and is reset only by a committed
            // page. A third deadline in a row calls Recovery.forAttempt(3).
            commitFailures += 1
            recover(owner, Recovery.forAttempt(commitFailures), "page commit deadline", commitFailures)
        }
        handler.postDelayed(deadline, PAGE_COMMIT_TIMEOUT_MS)
        owner.deadline = deadline
    }

    private fun pageCommitted(owner: PlaybackView) {
        owner.deadline?.let(handler::removeCallbacks)
        owner.deadline = null
        commitFailures = 0
    }

    // Carries out one recovery level for the current surface.
    private fun recover(owner: PlaybackView, level: Recovery, reason: String, attempt: Int) {
        if (!current(owner)) return
        Log.w("EvteTec", "recovering the player: $level after $reason (attempt $attempt)")
        ShellLog.record(
            if (attempt > 1) "error" else "warn",
            "recovering the player: $level after $reason",
            mapOf("failures" to attempt),
        )
        when (level) {
            Recovery.RELOAD -> {
                owner.view.stopLoading()
                // The running load is stopped before the retry spec is loaded; its reason is
                // replaced with the recovery reason.
                loadPlayer(owner, owner.lifecycle.retry(fromCache = !isOnline()).copy(reason = reason))
            }
            Recovery.RESTART_RENDERER -> restartRenderer(owner)
            // The cache is cleared before the restart.
            Recovery.CLEAR_CACHE_AND_RESTART -> {
                owner.view.clearCache(true)
                restartRenderer(owner)
            }
        }
    }

    private fun restartRenderer(owner: PlaybackView) {
        if (!current(owner)) return
        // The restarted page is a new commit attempt with its own deadline.
        armCommitDeadline(owner)
        val renderer = if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER)) {
            WebViewCompat.getWebViewRenderProcess(owner.view)
        } else {
            null
        }
        // A terminated renderer is reported through onRenderProcessGone; where
        // it cannot be terminated, the WebView is recreated directly.
        if (renderer?.terminate() != true) recreateWebView(owner, "renderer restart")
    }

    // Retires the current surface; its load owner schedules the replacement.
    private fun recreateWebView(owner: PlaybackView, reason: String) {
        if (!current(owner)) return
        owner.lifecycle.retire(
            owner.lifecycle.loadSpec.copy(reason = reason),
        )
    }

    private fun scheduleReplacement(
        owner: PlaybackView,
        spec: PlayerLoadSpec,
        waitForRetry: Boolean,
    ) {
        cancelLoads(owner)
        if (waitForRetry) {
            watchdog.networkFailed()
            showNotice(getString(R.string.waiting_for_network))
        }
        val replacement = Runnable {
            // playback is compared instead of calling current(), because the retired load owner no
            // longer reports itself current.
            if (isDestroyed || playback !== owner) return@Runnable
            disposeView(owner)
            playback = null
            createWebView(spec)
        }
        // Waiting for the network delays the replacement; otherwise it runs
        // on the next turn of the main looper.
        if (waitForRetry) handler.postDelayed(replacement, NETWORK_RETRY_MS) else handler.post(replacement)
        // Kept so reset can cancel the replacement before it runs.
        owner.replacement = replacement
    }

    private fun disposeView(owner: PlaybackView) {
        // Disposal can be reached from reset, a replacement and onDestroy; the flag makes a second
        // call do nothing.
        if (owner.disposed) return
        owner.disposed = true
        root.removeView(owner.view)
        owner.view.destroy()
    }

    private fun showNotice(text: String) {
        notice.text = text
        notice.visibility = View.VISIBLE
    }

    private fun hideNotice() {
        notice.visibility = View.GONE
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // A held key counts once; repeats do not advance the triggers.
        val down = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        val now = SystemClock.elapsedRealtime()
        // The menu key and the info key both count towards the menu trigger.
        if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) {
            if (down && triggers.menuKey(now)) openEngineeringMode()
            return true
        }
        val dpad = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> EngineeringTriggers.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> EngineeringTriggers.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> EngineeringTriggers.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> EngineeringTriggers.RIGHT
            else -> null
        }
        if (down && dpad != null && triggers.dpadKey(dpad, now)) openEngineeringMode()
        // back must never leave the player on a kiosk
        return if (code == KeyEvent.KEYCODE_BACK && webView != null) true else super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only the first finger down counts towards the corner trigger.
        if (event.actionMasked == MotionEvent.ACTION_DOWN &&
            triggers.tap(
                x = event.x,
                y = event.y,
                width = root.width,
                height = root.height,
                at = SystemClock.elapsedRealtime(),
            )
        ) {
            openEngineeringMode()
        }
        // every touch still reaches the player
        return super.dispatchTouchEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ScreenKeeper.hideSystemBars(this)
    }

    override fun onDestroy() {
        // Closed before callbacks are removed and the view destroyed, so nothing still queued acts
        // on this owner.
        playback?.lifecycle?.close()
        nativeStorage?.shutdown()
        nativeStorage = null
        // Removes the watchdog tick, deadlines, retries, replacements and the boot timeout in one
        // call.
        handler.removeCallbacksAndMessages(null)
        screenCapture?.close()
        screenCapture = null
        io.shutdown()
        playback?.let(::disposeView)
        playback = null
        super.onDestroy()
    }

    companion object {
        // Size of the corner tap trigger, in dp.
        private const val CORNER_DP = 120f

        // The logcat tag for media diagnostics.
        private const val MEDIA_LOG_TAG = "EvteTecMedia"

        /**
         * The watchdog is checked every 30 s against a 300 s window, so a stall is seen after 5 to
         * 5.5 minutes. A main frame gets 60 s to commit.
         */
        private const val NETWORK_RETRY_MS = 30_000L
        private const val PAGE_COMMIT_TIMEOUT_MS = 60_000L
        private const val WATCHDOG_CHECK_MS = 30_000L
        private const val WATCHDOG_TIMEOUT_MS = 300_000L

        const val ACTION_RELOAD = "reload"
        const val ACTION_CLEAR_CACHE = "clearCache"
        const val ACTION_RESET = "reset"
        const val ACTION_RESTART = "restart"

        // Consumed on resume, so the action runs once.
        @Volatile
        var pendingAction: String? = null

        // The pause between clearing the web data and building the new
        // WebView.
        private const val RESET_SETTLE_MS = 3_000L
    }
}
