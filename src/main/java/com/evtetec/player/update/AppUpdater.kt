package com.evtetec.player.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.evtetec.player.BuildConfig
import com.evtetec.player.RebootRequests
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import org.json.JSONObject

/**
 * Self-update for the kiosk player: polls a JSON channel file and installs
 * higher versions. Before anything touches PackageInstaller, the downloaded
 * APK's size, SHA-256, package, versionCode and signer are checked against
 * the channel, and its signers against the installed app's.
 */
class AppUpdater(context: Context,
                 private val channelUrl: String = "https://releases.example/android/channels/stable.json") {

    private val app = context.applicationContext
    private val state = UpdateState(app)
    private val thread = HandlerThread("evtetec-update").also(HandlerThread::start)
    private val handler = Handler(thread.looper)

    /**
     * Random.nextInt(31) gives 0 to 30 minutes inclusive.
     */
    private val checks = UpdateChecks(
        post = { delay, task -> handler.postDelayed({ task() }, delay) },
        nowMs = { SystemClock.elapsedRealtime() },
        localMinute = { minuteOfDay() },
        jitterMinutes = { Random.nextInt(31) },
        check = ::runCheck)

    @Volatile private var running = false

    val enabled: Boolean get() = channelUrl.isNotBlank()

    fun start() {
        // An install restarts the process, so a leftover "installing" result
        // is followed by the version that is running now.
        state.lastResult?.takeIf { it.startsWith("installing") }?.let {
            state.record("now ${BuildConfig.VERSION_NAME} (after: $it)")
        }
        if (!enabled) {
            state.record("updates off: no channel URL in this build")
            return
        }
        checks.start()
    }

    fun stop() {
        // Pending checks are removed first. quitSafely lets a message that is already running
        // finish before the thread ends.
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }

    /** Runs the boot-time check. [done] receives `true` only when the check
     *  decided to install and this app is the device owner. */
    fun checkAtBoot(done: (Boolean) -> Unit) {
        if (!enabled) {
            done(false)
            return
        }
        // Any other decision, including a failed or skipped check (null), reports false.
        checks.atBoot { done(it is UpdateDecision.Install && isDeviceOwner) }
    }

    /**
     * Check on a CMS request. No-op when updates are off.
     */
    fun checkForCms() {
        if (enabled) checks.onCmsRequest()
    }

    /**
     * Reports the version, device-owner state, the last recorded check and
     * the boot time. Never starts a check.
     */
    fun status(): JSONObject = JSONObject()
        .put("type", "updateStatus")
        .put("version", BuildConfig.VERSION_NAME)
        .put("deviceOwner", isDeviceOwner)
        .put("lastUpdateCheck", state.lastResult
            ?.takeIf { state.lastAt > 0 }
            ?.let { JSONObject().put("at", isoTime(state.lastAt)).put("result", it.take(MAX_RESULT_CHARS)) }
            ?: JSONObject.NULL)
        .put("bootedAt", isoTime(RebootRequests.bootedAt(System.currentTimeMillis(), SystemClock.elapsedRealtime())))

    /** An immediate, manual check; still subject to the install mode, so a
     *  box that is not the device owner only records the available update. */
    fun installNow() = checks.installNow()

    /**
     * Check after a CMS-pushed restart. No-op when updates are off.
     */
    fun checkAfterCmsRestart() {
        if (enabled) checks.afterCmsRestart()
    }

    private fun runCheck(trigger: CheckTrigger): UpdateDecision? {
        // Overlapping checks are dropped rather than queued: a second call while one runs returns
        // null, the same result as a failed check, and records nothing.
        if (running) return null
        running = true
        try {
            val offer = fetchOffer()
            val installed = installedVersionCode()
            // manual checks skip the update policy: any higher version in
            // the channel is installed.
            val decision = if (trigger.manual) {
                // Strictly greater, so an equal or lower channel version counts as up to date and
                // never causes a downgrade.
                if (offer.versionCode > installed) UpdateDecision.Install(offer)
                else UpdateDecision.UpToDate
            } else {
                UpdatePolicy.decide(installed, offer, state.deviceId,
                    minuteOfDay(), UpdateWindow.DEFAULT,
                    trigger.anyTime, trigger.everyone)
            }
            when (decision) {
                UpdateDecision.UpToDate ->
                    recordCheck(trigger, "up to date (${BuildConfig.VERSION_NAME}; channel ${offer.versionName})")
                UpdateDecision.NotYourTurn ->
                    recordCheck(trigger, "${offer.versionName} available, not this box's turn (${offer.rolloutPercent} %)")
                UpdateDecision.OutsideWindow ->
                    recordCheck(trigger, "${offer.versionName} waits for the update window")
                is UpdateDecision.Install ->
                    when (UpdatePolicy.installMode(trigger.manual, isDeviceOwner)) {
                        // No PackageInstaller call; only the available
                        // update is recorded.
                        InstallMode.RECORD_ONLY -> recordCheck(trigger,
                            "${offer.versionName} available: install it from engineering mode (not device owner)")
                        // device owner: silent install.
                        InstallMode.SILENT -> install(offer, interactive = trigger.manual)
                        // install with the system prompt.
                        InstallMode.INTERACTIVE -> install(offer, interactive = true)
                    }
            }
            return decision
        } catch (e: Exception) {
            recordCheck(trigger, "check failed: ${e.javaClass.simpleName}: ${e.message}")
            // Any exception from fetch, verification or the session ends here as a recorded "check
            // failed" line, and the caller gets null instead of a decision.
            return null
        } finally {
            running = false
        }
    }

    /** Records a check result followed by the trigger's note. */
    private fun recordCheck(trigger: CheckTrigger, result: String) =
        state.record(result + trigger.note)

    private fun fetchOffer(): UpdateOffer {
        val json = JSONObject(httpGet(channelUrl).use { it.bufferedReader().readText() })
        // A missing schema reads as 0 through optInt and is rejected like any value other than 1.
        require(json.optInt("schema") == 1) { "unknown channel schema ${json.opt("schema")}" }
        // optional list of device ids the release is meant for
        val allowed = json.optJSONArray("devices")
        return UpdateOffer(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            url = json.getString("url"),
            sha256 = json.getString("sha256"),
            size = json.getLong("size"),
            signerSha256 = json.getString("signerSha256"),
            rolloutPercent = json.optInt("rolloutPercent", 0),
            urgent = json.optBoolean("urgent", false),
            devices = (0 until (allowed?.length() ?: 0)).map { allowed!!.getString(it) }.toSet()
        )
    }

    private fun install(offer: UpdateOffer, interactive: Boolean) {
        require(offer.url.startsWith("https://")) { "APK URL must be https" }
        // Checked before downloading, so a zero, negative or oversized channel size fails without
        // any network transfer.
        require(offer.size in 1..MAX_APK_BYTES) { "APK size ${offer.size} out of range" }

        val dir = File(app.filesDir, "update").apply { mkdirs() }
        // The directory holds at most one APK, named by versionCode, so a failed earlier download
        // cannot be picked up later.
        dir.listFiles()?.forEach(File::delete)   // one pending APK at a time
        val apk = File(dir, "${offer.versionCode}.apk")

        // 1. Download, streaming to disk.
        state.record("downloading ${offer.versionName}")
        httpGet(offer.url).use { input ->
            FileOutputStream(apk).use { output -> input.copyTo(output) }
        }

        // 2. Size + SHA-256 must match the channel.
        check(apk.length() == offer.size) { "downloaded ${apk.length()} bytes, expected ${offer.size}" }
        // The size check runs first, so a short or long download fails without being hashed.
        check(UpdatePolicy.sameDigest(UpdatePolicy.sha256(apk), offer.sha256)) { "SHA-256 does not match the channel" }

        // 3. Signer must match the channel, AND match this installed APK.
        verifySigner(apk, offer)

        // 4. Hand to PackageInstaller.
        val installer = app.packageManager.packageInstaller
        // Tying the session to this app's package name stops it from installing a different
        // package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(app.packageName) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to storage before the stream closes and the session is
                    // committed.
                    session.fsync(out)
                }
            } catch (e: Exception) {
                // A failed copy or fsync abandons the session, so its staged data does not stay behind.
                session.abandon()
                throw e
            }
            // tells the result receiver whether this install was interactive
            val pending = PendingIntent.getBroadcast(app, sessionId,
                Intent(app, InstallResultReceiver::class.java)
                    .putExtra(InstallResultReceiver.EXTRA_INTERACTIVE, interactive),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
            // recorded before commit; the next start() follows it with
            // "now <version>".
            state.record("installing ${offer.versionName}")
            // The outcome arrives asynchronously at InstallResultReceiver. Using sessionId as the
            // request code keeps each session's PendingIntent separate, so FLAG_UPDATE_CURRENT
            // cannot overwrite another session's extras. On Android 12+ the intent must be mutable
            // so the installer can add its status extras.
            session.commit(pending.intentSender)
        }
    }

    /**
     * Checks the downloaded APK's package, version and signers against this
     * app and the channel before it is installed.
     */
    private fun verifySigner(apk: File, offer: UpdateOffer) {
        val pm = app.packageManager
        val payload = pm.getPackageArchiveInfo(apk.path, signatureFlags())
        checkNotNull(payload) { "not an APK" }
        check(payload.packageName == app.packageName) { "APK is ${payload.packageName}" }
        check(payload.code() == offer.versionCode) { "APK is version ${payload.code()}, channel says ${offer.versionCode}" }
        val installed = pm.getPackageInfo(app.packageName, signatureFlags())
        val signers = signers(payload)
        // The non-empty test matters because an unreadable signing block yields an empty set,
        // which would otherwise equal another empty set.
        check(signers.isNotEmpty() && signers == signers(installed)) { "APK is not signed with this app's certificate" }
        // The installed app's signers already matched above; this also ties the release to the
        // certificate named in the channel file.
        check(signers.any { UpdatePolicy.sameDigest(it, offer.signerSha256) }) { "APK signer differs from the channel's" }
    }

    @Suppress("DEPRECATION")
    private fun signatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // A null signer array becomes an empty set, which the caller rejects.
            info.signingInfo?.apkContentsSigners.orEmpty() else info.signatures.orEmpty()
        return signatures.map { UpdatePolicy.sha256(it.toByteArray()) }.toSet()
    }

    /**
     * Only the low 32 bits of longVersionCode are kept, to match the Int versionCode in the
     * channel file.
     */
    @Suppress("DEPRECATION") private fun PackageInfo.code(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode.toInt() else versionCode

    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Int =
        app.packageManager.getPackageInfo(app.packageName, 0).code()

    /** Gives up device ownership, if held, and records that it did. */
    fun releaseDeviceOwner() {
        // If this app is not the device owner, nothing is recorded.
        if (!isDeviceOwner) return
        app.getSystemService(DevicePolicyManager::class.java)
            ?.clearDeviceOwnerApp(app.packageName)
        state.record("device owner released")
    }

    val isDeviceOwner: Boolean get() =
        app.getSystemService(DevicePolicyManager::class.java)
            ?.isDeviceOwnerApp(app.packageName) == true

    /** Minutes since local midnight, by the device's clock. */
    internal fun minuteOfDay(): Int = Calendar.getInstance().let {
        // Example: 14:30 local time gives 14 × 60 + 30 = 870.
        it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE]
    }

    private fun httpGet(url: String): InputStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        // Any status other than 200 closes the connection and throws IllegalStateException, and
        // runCheck records it as a failed check.
        if (conn.responseCode != 200) {
            conn.errorStream?.close()
            conn.disconnect()
            error("HTTP ${conn.responseCode} for $url")
        }
        return conn.inputStream
    }

    companion object {
        /** Upper bound on an APK download, in bytes. */
        private const val MAX_APK_BYTES = 200L shl 20
        private const val MAX_RESULT_CHARS = 200

        @Volatile var instance: AppUpdater? = null

        /** UTC ISO-8601 timestamp with milliseconds. */
        fun isoTime(epochMs: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(epochMs))
    }
}
