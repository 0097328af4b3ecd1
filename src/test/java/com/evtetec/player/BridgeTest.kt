/*
 * Robolectric tests that drive each bridge message type through the keyed legacy channel of a
 * PlayerActivity opened by open. ask posts a message and returns its reply, while post only sends,
 * so tests that use post idle the main looper before checking effects. Effects are read back from
 * the shadow device, from ShellLog.instance, EngineeringFacts and UpdateState. Some tests give the
 * device an owner, a codec or a permission first, and Host.reset runs after each.
 */
package com.evtetec.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.evtetec.player.host.Host
import com.evtetec.player.host.Page
import com.evtetec.player.update.AdminReceiver
import com.evtetec.player.update.UpdateState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Every bridge message through the keyed legacy channel, as the activity wires the bridge. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Runs after every test, since the tests change the shadow device and read process-wide
     * objects such as ShellLog.instance and EngineeringFacts.playerStatus.
     */
    @After
    fun reset() = Host.reset()

    /**
     * Sets the device up with the given uptime, launches the player on its URL and calls open on
     * the Page before any message is posted. The default of 15 minutes is past the ten-minute
     * floor that reboot requests check; the refusal test passes 6 minutes to fall inside it.
     */
    private fun open(uptime: Duration = Duration.ofMinutes(15)): Page {
        Host.device(uptime = uptime)
        return Page(Host.launch("https://signage-a.example/").get()).apply { open() }
    }

    /**
     * Each bridge message is a JSON object whose type field selects what it does; tests add their
     * own fields with put.
     */
    private fun message(type: String) = JSONObject().put("type", type)

    /**
     * Makes the app's AdminReceiver the device owner on the shadow DevicePolicyManager, which the
     * Wi-Fi test expects as its method and the reboot tests need past the trust check.
     */
    private fun deviceOwner() {
        shadowOf(Host.app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(Host.app, AdminReceiver::class.java))
    }

    @Test
    fun `info lists the capabilities, diskFree answers the free bytes`() {
        val page = open()
        val info = page.ask(message("info"))
        val capabilities = info.getJSONArray("capabilities").let { a -> List(a.length()) { a.getString(it) } }
        assertEquals(
            listOf("diskFree", "nativeAssetStorage.v1", "frameIsolation.v1", "screenshot", "update",
                "decoders.v1", "logs.v1", "volume.v1", "network.v1", "wifiConfig.v1"),
            capabilities,
        )
        assertEquals("1.0.24", info.getString("shellVersion"))
        val free = page.ask(message("diskFree"))
        assertEquals(DiskSpace.freeBytes(Host.app.filesDir), free.getLong("bytes"))
    }

    @Test
    fun `decoders reports the codecs the device has`() {
        // Registers a single hardware AVC decoder for 1920x1080. The report then shows h264
        // decoding in hardware, while hevc, with no codec registered, has decode false.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.decoder").setIsSoftwareOnly(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
            ).build(),
        )
        val report = open().ask(message("decoders")).getJSONObject("report")
        assertTrue(report.getJSONObject("h264").getBoolean("decode"))
        assertTrue(report.getJSONObject("h264").getBoolean("hardware"))
        assertFalse(report.getJSONObject("hevc").getBoolean("decode"))
    }

    @Test
    fun `logs returns the shell events since the given time`() {
        val page = open()
        // The mark is taken before recording, so the one event recorded after it is the only one
        // expected back; anything the launch logged earlier is left out.
        val now = ShellLog.iso(System.currentTimeMillis())
        ShellLog.record("info", "after the mark")
        val events = page.ask(message("logs").put("since", now)).getJSONArray("events")
        assertEquals(1, events.length())
        assertEquals("after the mark", events.getJSONObject(0).getString("message"))
    }

    @Test
    fun `volume sets the media stream, a level outside 0 to 100 leaves it alone`() {
        val page = open()
        val audio = Host.app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The 40 is scaled by ShellVolume.step against the stream maximum; 140 lies outside 0 to
        // 100 and must leave that level in place, and the looper is idled because post does not
        // wait.
        page.post(message("volume").put("level", 40))
        page.post(message("volume").put("level", 140))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShellVolume.step(40, max), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun `network reports the active transport`() {
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network an Ethernet transport before the page opens, so the report
        // names ethernet.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) },
        )
        val report = open().ask(message("network")).getJSONObject("report")
        assertEquals("ethernet", report.getString("type"))
    }

    @Test
    fun `wifiProfiles adds the networks and answers per profile, wifiStatus reports them, a malformed body has no results`() {
        // With device owner and fine location granted, wifiProfiles is expected to answer with the
        // deviceOwner method and save both profiles.
        deviceOwner()
        shadowOf(Host.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val page = open()
        val profiles = JSONArray()
            .put(JSONObject().put("id", "lobby").put("ssid", "Lobby").put("security", "wpa2").put("password", "secret-pass"))
            .put(JSONObject().put("id", "guest").put("ssid", "Guest").put("security", "open"))
        val answer = page.ask(message("wifiProfiles").put("revision", "r1").put("profiles", profiles))
        assertEquals("deviceOwner", answer.getString("method"))
        assertEquals("""[{"profileId":"lobby","status":"saved"},{"profileId":"guest","status":"saved"}]""", answer.getJSONArray("results").toString())
        @Suppress("DEPRECATION")
        val saved = Host.app.getSystemService(android.net.wifi.WifiManager::class.java)!!.configuredNetworks.map { it.SSID }
        // WifiManager reports configured SSIDs in double quotes, hence the quoted names in the
        // expected set.
        assertEquals(setOf("\"Lobby\"", "\"Guest\""), saved.toSet())
        val status = page.ask(message("wifiStatus")).getJSONArray("results")
        assertEquals(setOf("lobby saved", "guest saved"), List(status.length()) { status.getJSONObject(it).let { r -> r.getString("profileId") + " " + r.getString("status") } }.toSet())
        // A body without profiles counts as malformed: the answer echoes type and revision with an
        // empty results array, compared as exact JSON text.
        val malformed = page.ask(message("wifiProfiles").put("revision", "r2"))
        assertEquals("""{"type":"wifiProfiles","revision":"r2","results":[]}""", malformed.toString())
    }

    @Test
    fun `screenshot answers with a JPEG within its size, and nothing without a requestId`() {
        val page = open()
        val before = page.replies().size
        // A screenshot without requestId must add no reply; the 200 ms sleep lets work off the
        // main thread finish before idling, so a late reply would still be counted.
        page.post(message("screenshot"))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, page.replies().size)
        val shot = page.ask(message("screenshot").put("requestId", "shot-1").put("maxEdge", 64))
        assertEquals("shot-1", shot.getString("requestId"))
        assertTrue(shot.getBoolean("ok"))
        // The bytes must begin with 0xFF 0xD8, the JPEG start-of-image marker, and both edges must
        // stay within the maxEdge of 64.
        val jpeg = android.util.Base64.decode(shot.getString("jpegBase64"), 0)
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        assertTrue(shot.getInt("width") <= 64 && shot.getInt("height") <= 64)
    }

    @Test
    fun `alive feeds the engineering facts, update asks for a CMS check, updateStatus answers`() {
        val page = open()
        // The status object sent with alive is kept as EngineeringFacts.playerStatus.
        page.post(message("alive").put("status", JSONObject().put("playlist", "morning")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("morning", EngineeringFacts.playerStatus!!.getString("playlist"))
        page.post(message("update"))
        // The update check finishes asynchronously, so idleUntil runs the looper until the stored
        // result ends with the CMS note; updateStatus then reports the version and that same
        // result.
        Host.idleUntil { UpdateState(Host.app).lastResult?.endsWith("(update requested from the CMS)") == true }
        val status = page.ask(message("updateStatus"))
        assertEquals("1.0.24", status.getString("version"))
        assertTrue(status.getJSONObject("lastUpdateCheck").getString("result").endsWith("(update requested from the CMS)"))
    }

    /**
     * A fixed, well-formed request id shared by both reboot tests.
     */
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Test
    fun `reboot is taken once per id from a device owner, rebootStatus answers the last id taken`() {
        deviceOwner()
        val page = open()
        // The same id is posted twice. The log must show exactly one REBOOTING or FAILED outcome,
        // either being accepted, plus one ALREADY_TAKEN, and rebootStatus must name the id.
        page.post(message("reboot").put("requestId", id))
        page.post(message("reboot").put("requestId", id))
        shadowOf(Looper.getMainLooper()).idle()
        val log = ShellLog.instance!!.since("").toString()
        assertEquals(1, Regex("reboot request: (REBOOTING|FAILED)").findAll(log).count())
        assertTrue(log.contains("reboot request: ALREADY_TAKEN"))
        assertEquals(id, page.ask(message("rebootStatus")).getString("rebootedRequestId"))
    }

    @Test
    fun `reboot is refused when not device owner or within ten minutes of boot`() {
        // Six minutes of uptime is inside the ten-minute window. The first request, before an
        // owner is set, logs NOT_DEVICE_OWNER, the second logs TOO_SOON_AFTER_BOOT, and no id
        // counts as rebooted.
        val page = open(uptime = Duration.ofMinutes(6))
        page.post(message("reboot").put("requestId", id))
        shadowOf(Looper.getMainLooper()).idle()
        deviceOwner()
        page.post(message("reboot").put("requestId", id))
        shadowOf(Looper.getMainLooper()).idle()
        val log = ShellLog.instance!!.since("").toString()
        assertTrue(log.contains("reboot request: NOT_DEVICE_OWNER"))
        assertTrue(log.contains("reboot request: TOO_SOON_AFTER_BOOT"))
        assertTrue(page.ask(message("rebootStatus")).isNull("rebootedRequestId"))
    }

    @Test
    fun `a message with a wrong or missing key has no effect and no answer`() {
        val page = open()
        val before = page.replies().size
        // One message carries a key the page was not given, the other none; neither may set the
        // player status or add a reply.
        page.post(message("alive").put("status", JSONObject().put("playlist", "x")), key = "0".repeat(32))
        page.post(message("info"), key = null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(EngineeringFacts.playerStatus)
        assertEquals(before, page.replies().size)
    }
}
