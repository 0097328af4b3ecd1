/*
 * Tests the self-update rules: UpdatePolicy's decision, install mode and digest comparison,
 * UpdateWindow's minute ranges, and the timing of UpdateChecks. The scheduling tests drive
 * UpdateChecks through a hand-moved Clock with a fixed minute of day and jitter. Their decisions
 * come from lambdas, so timing is checked apart from the policy. Times are minutes of the day for
 * the policy and milliseconds for the Clock.
 */
package com.evtetec.player.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the self-update: the policy's decision, the install mode, the window and the schedule. */
class UpdateRulesTest {
    /**
     * Defaults to version 26, full rollout, not urgent and no named devices; the other offer
     * fields are fixed values that the rules here do not read.
     */
    private fun offer(versionCode: Int = 26, rollout: Int = 100, urgent: Boolean = false, devices: Set<String> = emptySet()) =
        UpdateOffer(versionCode, "1.0.25", "https://releases.example/a.apk", "ab", 1, "cd", rollout, urgent, devices)

    /**
     * Minutes since midnight: noon is 720 and night is 180, and the tests use night as a minute
     * inside the default window.
     */
    private val noon = 12 * 60
    private val night = 3 * 60

    @Test
    fun `the policy never downgrades, gates the rollout, and keeps routine updates to the window`() {
        val window = UpdateWindow.DEFAULT
        // Installed 26 against offered 26 is up to date. A rollout of 0 skips "box" unless the
        // offer names it. anyTime with everyone lifts both the rollout and the window. At noon
        // only an urgent offer installs.
        assertEquals(UpdateDecision.UpToDate, UpdatePolicy.decide(26, offer(), "box", night, window))
        assertEquals(UpdateDecision.NotYourTurn, UpdatePolicy.decide(25, offer(rollout = 0), "box", night, window))
        assertEquals(UpdateDecision.Install(offer(rollout = 0, devices = setOf("box"))),
            UpdatePolicy.decide(25, offer(rollout = 0, devices = setOf("box")), "box", night, window))
        assertEquals(UpdateDecision.Install(offer(rollout = 0)), UpdatePolicy.decide(25, offer(rollout = 0), "box", noon, window, anyTime = true, everyone = true))
        assertEquals(UpdateDecision.OutsideWindow, UpdatePolicy.decide(25, offer(), "box", noon, window))
        assertEquals(UpdateDecision.Install(offer(urgent = true)), UpdatePolicy.decide(25, offer(urgent = true), "box", noon, window))
        assertEquals(UpdateDecision.Install(offer()), UpdatePolicy.decide(25, offer(), "box", night, window))
    }

    @Test
    fun `only a device owner installs silently, a manual check asks, anything else records`() {
        assertEquals(InstallMode.SILENT, UpdatePolicy.installMode(manual = false, deviceOwner = true))
        assertEquals(InstallMode.INTERACTIVE, UpdatePolicy.installMode(manual = true, deviceOwner = false))
        assertEquals(InstallMode.RECORD_ONLY, UpdatePolicy.installMode(manual = false, deviceOwner = false))
    }

    @Test
    fun `a window may wrap midnight, and digests compare without case`() {
        // The window runs from 22:00 to 04:00 across midnight: 1380 and 60 fall inside, 720 does
        // not.
        val wrap = UpdateWindow(22 * 60, 4 * 60)
        assertTrue(wrap.contains(23 * 60) && wrap.contains(60))
        assertFalse(wrap.contains(noon))
        assertFalse(UpdateWindow.DEFAULT.contains(5 * 60))
        // Case and colons are ignored, but two empty digests never match.
        assertTrue(UpdatePolicy.sameDigest("AB:CD", "abcd"))
        assertFalse(UpdatePolicy.sameDigest("", ""))
    }

    /** A scheduler whose posted tasks run when the test moves the clock. */
    private class Clock {
        var now = 0L
        val tasks = mutableListOf<Pair<Long, () -> Unit>>()
        fun post(delay: Long, task: () -> Unit) { tasks += (now + delay) to task }
        /**
         * Due tasks run earliest first, with now set to each task's time. A task posted while
         * advancing also runs if it falls due before the end. Equal times run in posting order,
         * since minByOrNull keeps the first.
         */
        fun advance(ms: Long) {
            val end = now + ms
            while (true) {
                val next = tasks.filter { it.first <= end }.minByOrNull { it.first } ?: break
                tasks.remove(next)
                now = next.first
                next.second()
            }
            now = end
        }
    }

    /**
     * The minute and jitter are fixed: noon and 45 unless a test passes others.
     */
    private fun checks(clock: Clock, minute: Int = noon, jitter: Int = 45, decide: (CheckTrigger) -> UpdateDecision?) =
        UpdateChecks(clock::post, { clock.now }, { minute }, { jitter }, decide)

    @Test
    fun `checks run at 10 minutes, then every 6 hours`() {
        val clock = Clock()
        val runs = mutableListOf<Long>()
        checks(clock) { runs += clock.now; UpdateDecision.UpToDate }.start()
        clock.advance(13 * 60 * 60_000L)
        // Over 13 hours: 600000 ms (10 minutes), then 6 h 10 min and 12 h 10 min; the next run
        // would fall past the end.
        assertEquals(listOf(600_000L, 600_000L + 6 * 3_600_000L, 600_000L + 12 * 3_600_000L), runs)
    }

    @Test
    fun `the boot check retries every 10 s while it cannot run, for a minute at most`() {
        val clock = Clock()
        var attempts = 0
        val answers = mutableListOf<UpdateDecision?>()
        // A null decision means the check could not run. Over two minutes there are six attempts,
        // and the callback gets one null.
        checks(clock) { attempts++; null }.atBoot { answers += it }
        clock.advance(120_000)
        assertEquals(6, attempts)
        assertEquals(listOf<UpdateDecision?>(null), answers)
    }

    @Test
    fun `CMS requests are debounced by a minute`() {
        val clock = Clock()
        val checks = checks(clock) { UpdateDecision.UpToDate }
        // First request at 0 passes, 59 s later is refused, and 60 s passes.
        assertTrue(checks.onCmsRequest())
        clock.advance(59_000)
        assertFalse(checks.onCmsRequest())
        clock.advance(1_000)
        assertTrue(checks.onCmsRequest())
    }

    @Test
    fun `a check outside the window arms one check at the window, jitter at most 30 minutes`() {
        val clock = Clock()
        val triggers = mutableListOf<CheckTrigger>()
        val checks = checks(clock) { triggers += it; if (it == CheckTrigger.WINDOW) UpdateDecision.UpToDate else UpdateDecision.OutsideWindow }
        // Two checks outside the window still leave one armed task. At noon with jitter 45 it
        // falls 14 h 30 min ahead, 52200000 ms. The WINDOW check then answers up to date and arms
        // nothing more.
        checks.onCmsRequest()
        checks.installNow()
        clock.advance(0)
        assertEquals(1, clock.tasks.size)
        assertEquals((14 * 60 + 30) * 60_000L, clock.tasks.single().first)
        clock.advance(24 * 3_600_000L)
        assertEquals(listOf(CheckTrigger.CMS_REQUEST, CheckTrigger.ENGINEERING, CheckTrigger.WINDOW), triggers)
    }
}
