/*
 * Tests the self-updater that PlayerActivity starts, against release channels that Releases
 * publishes to a stub server. Each test publishes a release, may make the app the device owner,
 * and starts the activity through start. It then triggers a check, either as a CMS request through
 * cmsCheck or by letting the clock run. Results are read back from UpdateState.lastResult as the
 * recorded message text. The default time zone is changed by one test and restored in reset,
 * before Host.reset stops the updater.
 */
package com.evtetec.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.host.Releases
import com.evtetec.player.update.AdminReceiver
import com.evtetec.player.update.AppUpdater
import com.evtetec.player.update.InstallResultReceiver
import com.evtetec.player.update.UpdateState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Self-update through the updater the activity starts, the channel served by the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Saved so reset can undo the time zone that the window test sets.
     */
    private val zone = TimeZone.getDefault()
    /**
     * A new UpdateState over the app on every read, so each assertion reads what is stored at that
     * moment.
     */
    private val state get() = UpdateState(Host.app)

    @After
    fun reset() {
        TimeZone.setDefault(zone)
        Host.reset()
    }

    /**
     * The default uptime of 15 minutes makes an ordinary start. The power-on tests pass one
     * minute, and there playback waits for the boot check.
     */
    private fun start(uptime: Duration = Duration.ofMinutes(15)): Page {
        Host.device(uptime = uptime)
        Releases.installedSignedWith("release")
        return Page(Host.launch("https://signage-a.example/").get())
    }

    private fun deviceOwner() = shadowOf(Host.app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(Host.app, AdminReceiver::class.java))

    /** A CMS request, as the bridge's update message makes it, and the result it records. */
    private fun cmsCheck(): String {
        // Keeps the previous time, so the wait below ends only once this request has written its
        // own result.
        val before = state.lastAt
        // Moves the clock on 61 seconds before every request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        AppUpdater.instance!!.checkForCms()
        // Waits past any interim "downloading…" result. The startsWith check also rules out a null
        // result.
        Host.idleUntil { state.lastAt != before && state.lastResult?.startsWith("downloading") == false }
        return state.lastResult!!
    }

    @Test
    fun `the channel's own version is up to date`() {
        Releases.publish(Releases.signed("update.apk", "release"), versionCode = 25)
        start()
        // The assertion's message argument calls cmsCheck as well, so two requests run, and the
        // checked result is from the second one.
        assertTrue(cmsCheck(), cmsCheck().startsWith("up to date (1.0.24; channel 1.0.25)"))
    }

    @Test
    fun `a newer version found by the periodic check outside the window waits for it`() {
        // Minute of the day in UTC, from 0 to 1439.
        val utcMinute = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        // The offset, in minutes from -720 to 719, puts local time at 12:00; rawOffset then turns
        // minutes into milliseconds. For example, at 10:00 UTC, minute 600: floorMod(840, 1440) −
        // 720 = 120, which gives +2 h and 12:00 local.
        TimeZone.setDefault(SimpleTimeZone(Math.floorMod(720 - utcMinute + 720, 1440) - 720, "noon").apply { rawOffset *= 60_000 })
        Releases.publish(Releases.signed("update.apk", "release"))
        start()
        // Ten minutes of looper time let the periodic check run, with no CMS request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        Host.idleUntil { state.lastResult != null }
        assertEquals("1.0.25 waits for the update window", state.lastResult)
    }

    @Test
    fun `a power-on start plays once the boot check answers, here not this box's turn`() {
        // A rollout of 0 % leaves this box out.
        Releases.publish(Releases.signed("update.apk", "release")) { put("rolloutPercent", 0) }
        val page = start(uptime = Duration.ofMinutes(1))
        // The WebView appears only after the boot check has answered.
        Host.idleUntil { page.web != null }
        assertEquals("1.0.25 available, not this box's turn (0 %) (at power-on)", state.lastResult)
        assertEquals("https://signage-a.example/", page.loadedUrl)
    }

    @Test
    fun `a power-on start whose boot check cannot run plays after a minute`() {
        // The updater cannot handle a channel with schema 2, so the boot check fails.
        Releases.publish(Releases.signed("update.apk", "release")) { put("schema", 2) }
        val page = start(uptime = Duration.ofMinutes(1))
        Host.idleUntil { state.lastResult?.startsWith("check failed") == true }
        // A failed check does not start playback by itself; the one-minute limit does.
        assertNull(page.web)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("https://signage-a.example/", page.loadedUrl)
    }

    @Test
    fun `a box that is not the device owner only records the update`() {
        Releases.publish(Releases.signed("update.apk", "release"))
        start()
        assertEquals("1.0.25 available: install it from engineering mode (not device owner) (update requested from the CMS)", cmsCheck())
    }

    @Test
    fun `a CMS request on a device owner installs through a PackageInstaller session`() {
        val apk = Releases.signed("update.apk", "release")
        Releases.publish(apk)
        deviceOwner()
        start()
        cmsCheck()
        // The host may answer the session at once (Robolectric without a status), so the log tells.
        assertTrue(ShellLog.instance!!.since("").toString().contains("update: installing 1.0.25"))
        val installer = Host.app.packageManager.packageInstaller
        // Exactly one session must exist, and it must be for this app's package.
        val session = installer.mySessions.single()
        assertEquals(Host.app.packageName, session.appPackageName)
        // The session is committed on the updater's thread right after it records "installing"; the host
        // then answers through the session's receiver (Robolectric leaves out the status it would add).
        Host.idleUntil { runCatching { shadowOf(installer).setSessionSucceeds(session.sessionId) }.isSuccess }
        val answer = shadowOf(Host.app).broadcastIntents.last()
        assertEquals(InstallResultReceiver::class.java.name, answer.component!!.className)
        // Defaults to true, so the assertion proves the extra was sent explicitly as false.
        assertEquals(false, answer.getBooleanExtra(InstallResultReceiver.EXTRA_INTERACTIVE, true))
    }

    @Test
    fun `a download of the wrong size or hash is refused`() {
        val apk = Releases.signed("update.apk", "release")
        deviceOwner()
        // A size one byte larger than the APK, so the download length check fails.
        Releases.publish(apk) { put("size", apk.size + 1) }
        start()
        assertEquals("check failed: IllegalStateException: downloaded ${apk.size} bytes, expected ${apk.size + 1} (update requested from the CMS)", cmsCheck())
        // Replaces the channel's sha256 with a fixed value that this APK's hash does not match.
        Releases.publish(apk) { put("sha256", "0".repeat(64)) }
        assertEquals("check failed: IllegalStateException: SHA-256 does not match the channel (update requested from the CMS)", cmsCheck())
        // Neither refused download opened an install session.
        assertTrue(Host.app.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun `an APK that is not this app or not signed like it is refused`() {
        deviceOwner()
        Releases.publish(Releases.signed("other.apk", "release"))
        start()
        // A package name other than this app's is refused before any signature check.
        assertEquals("check failed: IllegalStateException: APK is com.other.player (update requested from the CMS)", cmsCheck())
        Releases.publish(Releases.signed("update.apk", "other"))
        assertEquals("check failed: IllegalStateException: APK is not signed with this app's certificate (update requested from the CMS)", cmsCheck())
        assertTrue(Host.app.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun `the install result is recorded, and a confirmation starts only for an interactive install`() {
        start()
        // Sends the receiver the broadcast the installer would send, then runs the main looper so
        // it is handled before the next assertion.
        fun result(status: Int, interactive: Boolean = false) = Host.app.sendBroadcast(
            Intent(Host.app, InstallResultReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE")
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
                .putExtra(InstallResultReceiver.EXTRA_INTERACTIVE, interactive),
        ).also { shadowOf(Looper.getMainLooper()).idle() }
        result(PackageInstaller.STATUS_FAILURE)
        // STATUS_FAILURE is 1, which shows as "(1)" in front of the status message.
        assertEquals("install failed (1) INSTALL_FAILED_VERSION_DOWNGRADE", state.lastResult)
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("install needs a confirmation on the box", state.lastResult)
        // A pending confirmation for a non-interactive install only records itself and starts
        // nothing.
        assertNull(shadowOf(Host.app).nextStartedActivity)
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, interactive = true)
        // For an interactive install, the receiver starts the EXTRA_INTENT that it was given.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(Host.app).nextStartedActivity.action)
        result(PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", state.lastResult)
    }
}
