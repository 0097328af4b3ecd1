/*
 * Plain JUnit tests, run without Robolectric, of the rules the player's jobs rest on: URL choice,
 * the WebView version gate, recovery escalation, the watchdog, engineering triggers, reboot
 * requests, the legacy key, document trust, load fallback, the decoder, network, volume and
 * screenshot answers, Wi-Fi plans and the shell log. Clocks, stores and script runners enter as
 * lambdas or small objects. Each test sets them by hand and checks the outcome case by case, often
 * at the exact edge of a limit.
 */
package com.evtetec.player

import com.evtetec.kiosk.PlayerWatchdog
import com.evtetec.kiosk.WebViewVersionGate
import com.evtetec.player.storage.PlayerDocument
import com.evtetec.player.wifi.WifiPlan
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the player's jobs rest on, part by part. */
class PlayerRulesTest {
    @Test
    fun `the player URL is an allowed one from the intent, else the stored one, else by origin, else the default`() {
        // ALLOWED holds at least two URLs. An allowed intent URL wins; an unlisted one falls back
        // to the stored URL; a stored URL that only shares an allowed URL's origin, as /old does,
        // yields that allowed URL; with neither, the default; in debug the intent URL is taken as
        // given.
        val (a, b) = PlayerUrl.ALLOWED
        assertEquals(b, PlayerUrl.pick(b, a, "https://default.example/", debug = false))
        assertEquals(a, PlayerUrl.pick("https://evil.example/", a, "https://default.example/", debug = false))
        assertEquals(a, PlayerUrl.pick(null, "https://signage-a.example/old", "https://default.example/", debug = false))
        assertEquals("https://default.example/", PlayerUrl.pick(null, null, "https://default.example/", debug = false))
        assertEquals("https://evil.example/", PlayerUrl.pick("https://evil.example/", a, "https://default.example/", debug = true))
        // originOf lowercases the scheme, keeps a non-default port such as 8443, drops 443 for
        // https and gives null for a file URL. For start, a missing trailing slash is equivalent
        // but a query is not.
        assertEquals("https://a.example:8443", PlayerUrl.originOf("HTTPS://A.example:8443/x"))
        assertEquals("https://a.example", PlayerUrl.originOf("https://a.example:443/x"))
        assertNull(PlayerUrl.originOf("file:///sdcard/x"))
        assertTrue(PlayerUrl.equivalentForStart("https://a.example", "https://a.example/"))
        assertFalse(PlayerUrl.equivalentForStart("https://a.example/?x=1", "https://a.example/"))
    }

    @Test
    fun `a WebView below major 61 or of unknown version is unsupported`() {
        // Major 61 passes, while 60 and a null version fail; versionOf takes the Chrome token of
        // the user agent when the first value is unknown.
        assertTrue(WebViewVersionGate.isSupported("61.0.3163.98"))
        assertFalse(WebViewVersionGate.isSupported("60.0.3112.116"))
        assertFalse(WebViewVersionGate.isSupported(null))
        assertEquals("120.0.1", WebViewVersionGate.versionOf("unknown", "Mozilla/5.0 Chrome/120.0.1 Mobile"))
    }

    @Test
    fun `recovery escalates from reload to a renderer restart to clearing the cache`() {
        // Attempt 1 reloads, 2 restarts the renderer, 3 and 4 both clear the cache and restart;
        // attempt 0 throws.
        assertEquals(listOf(Recovery.RELOAD, Recovery.RESTART_RENDERER, Recovery.CLEAR_CACHE_AND_RESTART, Recovery.CLEAR_CACHE_AND_RESTART),
            (1..4).map(Recovery::forAttempt))
        assertTrue(runCatching { Recovery.forAttempt(0) }.isFailure)
    }

    @Test
    fun `the watchdog counts stalls after its timeout, excused while waiting for the network`() {
        var now = 0L
        // With a 300 000 ms timeout, 299 999 gives nothing and 300 000 one stall. After
        // networkFailed even 700 000 counts nothing; once the page loads and the probe answers, 1
        // 000 000 gives 1, and alive leaves no probe wanted.
        val watchdog = PlayerWatchdog(300_000) { now }
        now = 299_999
        assertNull(watchdog.check())
        now = 300_000
        assertEquals(1, watchdog.check())
        watchdog.networkFailed()
        now = 700_000
        assertNull(watchdog.check())
        watchdog.pageLoading()
        watchdog.probeAnswered("\"object\"")
        now = 1_000_000
        assertEquals(1, watchdog.check())
        watchdog.alive()
        assertFalse(watchdog.wantsProbe())
    }

    @Test
    fun `triggers complete within 3 s, and only in their own order or corner`() {
        // Menu presses at 0 and 3000 ms complete exactly at the 3 s edge, and Up Down Up Down is
        // not the trigger order. Built with 100f, a tap at x 899 on a 1000 x 1000 screen counts as
        // outside the corner and 900 inside; four taps from 1000 to 4000 ms and a fifth at 4000
        // open it.
        val triggers = EngineeringTriggers(100f)
        assertFalse(triggers.menuKey(0) || triggers.menuKey(1000))
        assertTrue(triggers.menuKey(3000))
        assertFalse(triggers.dpadKey(EngineeringTriggers.UP, 0) || triggers.dpadKey(EngineeringTriggers.DOWN, 1) ||
            triggers.dpadKey(EngineeringTriggers.UP, 2) || triggers.dpadKey(EngineeringTriggers.DOWN, 3))
        assertFalse(triggers.tap(899f, 999f, 1000, 1000, 0))
        assertFalse((1..4).any { triggers.tap(900f, 900f, 1000, 1000, it * 1000L) })
        assertTrue(triggers.tap(999f, 999f, 1000, 1000, 4000))
    }

    @Test
    fun `a reboot request needs trust, a well-formed id, a stored id, and ten minutes of uptime`() {
        var stored: String? = null
        var storeWorks = true
        var rebooted = 0
        // The store remembers an id only while storeWorks is true. Each case changes one thing: an
        // untrusted caller, an id not in request-id form, a failed store, then uptime, where 599
        // 999 ms is too soon and 600 000 ms reboots once. The id is accepted in upper case.
        val store = object : RebootRequests.Store {
            override fun last() = stored
            override fun remember(requestId: String) = storeWorks.also { if (it) stored = requestId }
        }
        var uptime = 600_000L
        val requests = RebootRequests(store, { true }, { uptime }, { rebooted++ })
        val id = "0F8FAD5B-D9CB-469F-A165-70867728950E"
        assertEquals(RebootRequests.Outcome.UNTRUSTED, requests.handle(id, false))
        assertEquals(RebootRequests.Outcome.INVALID_ID, requests.handle("reboot-now", true))
        storeWorks = false
        assertEquals(RebootRequests.Outcome.NOT_STORED, requests.handle(id, true))
        storeWorks = true
        uptime = 599_999
        assertEquals(RebootRequests.Outcome.TOO_SOON_AFTER_BOOT, requests.handle(id, true))
        uptime = 600_000
        assertEquals(RebootRequests.Outcome.REBOOTING, requests.handle(id, true))
        assertEquals(1, rebooted)
        // accepts gives true for false, false, true and false once the first flag is true.
        assertTrue(RebootRequests.accepts(false, false, true))
        assertFalse(RebootRequests.accepts(true, false, true))
    }

    @Test
    fun `the legacy key is 32 hex characters, rotates, and accepts nothing once invalidated`() {
        // rotate returns 32 lowercase hex characters and makes the previous key unacceptable;
        // after invalidate the tested value is refused as well.
        val key = LegacyChannelKey()
        val first = key.rotate()
        assertTrue(first.matches(Regex("[0-9a-f]{32}")) && key.accepts(first))
        key.rotate()
        assertFalse(key.accepts(first))
        key.invalidate()
        assertFalse(key.accepts(""))
    }

    @Test
    fun `a document is trusted only after its probe returns its own marker`() {
        val scripts = mutableListOf<Pair<String, (String) -> Unit>>()
        var origin: String? = "https://signage-a.example"
        // The probe answer arrives JSON-quoted, as evaluateJavascript results do. A marker other
        // than the document's own leaves it inactive, without a guard script, and its next
        // navigation is refused.
        val document = PlayerDocument("https://signage-a.example", { origin }, { script, answer -> scripts += script to answer }, { "a".repeat(32) })
        assertTrue(document.onNavigation())
        var ready = 0
        document.bootstrap { ready++ }
        scripts.last().second("\"${"b".repeat(32)}\"")
        assertFalse(document.isActive)
        assertNull(document.guardScript("x"))
        // An unconfirmed document refuses the next navigation for good.
        assertFalse(document.onNavigation())
        // A fresh document whose probe returns its own marker runs ready once and accepts that
        // identity but not null; a change of the current origin then withdraws its guard script.
        val second = PlayerDocument("https://signage-a.example", { origin }, { script, answer -> scripts += script to answer }, { "a".repeat(32) })
        second.onNavigation()
        second.bootstrap { ready++ }
        scripts.last().second("\"${"a".repeat(32)}\"")
        assertEquals(1, ready)
        assertTrue(second.acceptsIdentity("a".repeat(32)) && !second.acceptsIdentity(null))
        origin = "https://evil.example"
        assertNull(second.guardScript("x"))
    }

    @Test
    fun `a load falls back to the HTTP cache once, then reports the main frame failed`() {
        val document = PlayerDocument("https://signage-a.example", { "https://signage-a.example" }, { _, _ -> })
        // The first network error returns a cache fallback; after loading it, a second error gives
        // none and marks the main frame failed. A spec for another origin fails validation.
        val owner = PlayerLoadOwner("https://signage-a.example", PlayerLoadSpec("https://signage-a.example/", false, "initial"), document,
            { true }, {}, { _, _ -> })
        val fallback = owner.networkError()!!
        assertTrue(fallback.fromCache)
        owner.load(fallback) {}
        assertNull(owner.networkError())
        assertTrue(owner.mainFrameFailed)
        assertTrue(runCatching { PlayerLoadSpec("https://evil.example/", false, "x").validated("https://signage-a.example") }.isFailure)
    }

    @Test
    fun `the decoder entry takes the highest level, prefers hardware, and rounds the frame rate`() {
        // The mixed list takes 2160p from the software decoder's 4096 x 2304, so hardware is
        // false. The hardware decoder alone gives 1080p from 1920 x 1088 with 59.94 rounded to
        // 59.9, and an empty list decodes nothing.
        val soft = DecoderReport.Decoder("c2.android.avc.decoder", false, 4096, 2304, true, true, 30.0, 30.0)
        val hard = DecoderReport.Decoder("c2.vendor.avc.decoder", true, 1920, 1088, true, false, 59.94, null)
        val entry = DecoderReport.entry(listOf(soft, hard))
        assertEquals("2160p", entry.getString("max"))
        assertFalse(entry.getBoolean("hardware"))
        assertEquals("""{"decode":true,"max":"1080p","hardware":true,"maxWidth":1920,"maxHeight":1088,"fps":59.9}""",
            DecoderReport.entry(listOf(hard)).toString())
        assertEquals("""{"decode":false,"max":null}""", DecoderReport.entry(emptyList()).toString())
        assertTrue(CodecNames.isSoftware("OMX.google.h264.decoder") && !CodecNames.isSoftware("OMX.amlogic.avc.decoder"))
    }

    @Test
    fun `network, volume and screenshot answers keep to their ranges`() {
        // Bars for -100, -70, -56 and -55 are 0, 2, 3 and 4, and null values give a null report.
        // Volume 50 of 15 steps is 7.5, rounded to 8, while 101 is out of range. A 3840 x 2160
        // capture limited to 1920 becomes 1920 x 1080, and an 11-byte encoding over a 10-byte
        // limit gives null.
        assertEquals(listOf(0, 2, 3, 4), listOf(-100, -70, -56, -55).map(ShellNetwork::bars))
        assertEquals("""{"type":"network","report":{"type":"wifi","linkMbps":866}}""", ShellNetwork.answer("wifi", 0, 866))
        assertEquals("""{"type":"network","report":null}""", ShellNetwork.answer(null, null, null))
        assertEquals(8, ShellVolume.step(50, 15))
        assertNull(ShellVolume.step(101, 15))
        assertEquals(1920 to 1080, ScreenshotEncoding.scaledSize(3840, 2160, 1920))
        assertNull(ScreenshotEncoding.withinLimit(10) { ByteArray(11) })
    }

    @Test
    fun `Wi-Fi profiles are validated whole, and planned by what the device holds`() {
        // The third profile is open yet carries a password, which rejects the whole body. On SDK
        // 28, with C already saved and an id known for a, a is saved, WPA3 b is unsupported and C
        // exists.
        val body = JSONObject().put("revision", "r").put("profiles", JSONArray()
            .put(JSONObject().put("id", "a").put("ssid", "A").put("security", "wpa2").put("password", "p"))
            .put(JSONObject().put("id", "b").put("ssid", "B").put("security", "wpa3").put("password", "p"))
            .put(JSONObject().put("id", "c").put("ssid", "C").put("security", "open")))
        val profiles = WifiPlan.parse(body)!!.second
        assertNull(WifiPlan.parse(JSONObject(body.toString()).apply { getJSONArray("profiles").getJSONObject(2).put("password", "x") }))
        assertEquals(
            listOf(WifiPlan.Step.Report("a", "saved"), WifiPlan.Step.Report("b", "unsupported"), WifiPlan.Step.Report("c", "exists")),
            WifiPlan.steps(profiles, canAdd = true, sdk = 28, saved = setOf("C"), ours = mapOf("a" to 3)),
        )
        // method gives unsupported when its first flag is false, deviceOwner when both are true,
        // and otherwise suggestion on SDK 35 and app on 28. Adding with -1 while Wi-Fi is off
        // reports wifi-off; a saved profile whose id 3 is the current network reports connected.
        assertEquals(listOf("unsupported", "deviceOwner", "suggestion", "app"),
            listOf(WifiPlan.method(false, true, 35), WifiPlan.method(true, true, 35), WifiPlan.method(true, false, 35), WifiPlan.method(true, false, 28)))
        assertEquals("wifi-off", WifiPlan.addStatus(-1, refused = false, wifiEnabled = false))
        assertEquals("connected", WifiPlan.results(mapOf("a" to "saved"), mapOf("a" to 3), 3).getJSONObject(0).getString("status"))
    }

    @Test
    fun `the shell log keeps a week of events and answers those since a time`() {
        // Storage is an in-memory string and the clock is set by hand. Past MAX_AGE_MS only the
        // newer event is answered, with its extra failures field, and none after now plus one,
        // while the stored text still holds both lines.
        var now = 0L
        val storage = object : ShellLog.Storage {
            var text = ""
            override fun read() = text
            override fun replace(text: String) { this.text = text }
            override fun append(line: String) { text += line }
        }
        val log = ShellLog(storage) { now }
        log.record("info", "old")
        now = ShellLog.MAX_AGE_MS + 1
        log.record("warn", "new", mapOf("failures" to 2))
        val events = log.since("")
        assertEquals(1, events.length())
        assertEquals(2, events.getJSONObject(0).getInt("failures"))
        assertEquals(0, log.since(ShellLog.iso(now + 1)).length())
        assertEquals(2, storage.text.lines().count { it.isNotBlank() })
    }
}
