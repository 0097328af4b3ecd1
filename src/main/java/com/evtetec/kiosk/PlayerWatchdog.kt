package com.evtetec.kiosk

/**
 * Tells a player that has quietly died apart from one that is merely waiting for the network.
 *
 * The evidence arrives by two routes: navigation starts and the page reporting itself, and the
 * probe in [PROBE_SCRIPT], which finds out whether the player exists on the page at all.
 */
class PlayerWatchdog(timeoutMs: Long, now: () -> Long) {
    /**
     * Construction counts as a beat, so the first stall needs a full timeout.
     */
    private val watchdog = Watchdog(timeoutMs, now)

    var playerAlive = false
        private set

    private var waitingForNetwork = false
    private var stalls = 0

    /**
     * A navigation is about to start: measure its silence from now. Any earlier network failure
     * no longer applies.
     */
    fun pageLoading() {
        waitingForNetwork = false
        watchdog.beat()
    }

    /**
     * The page failed to load and the player has not come into being; until the next navigation
     * this is waiting and not stalling.
     */
    fun networkFailed() {
        waitingForNetwork = true
    }

    /** The player has reported itself and is in no doubt afterward. */
    fun alive() {
        playerAlive = true
        stalls = 0
        watchdog.beat()
    }

    /** Whether there is still a question to put to the page at all. */
    fun wantsProbe(): Boolean = !playerAlive && !waitingForNetwork

    /** Tallies up the result of [PROBE_SCRIPT]; anything but an object is SILENCE. */
    fun probeAnswered(result: String?) {
        // Only counts while a probe is still wanted; once the player is alive, answers are
        // ignored.
        if (wantsProbe() && result == BOOTED) {
            stalls = 0
            watchdog.beat()
        }
    }

    /**
     * Counts a stall once the watchdog has timed out, unless a failed page is still waiting for the
     * network. Returns the number of stalls in a row, or null when there is none.
     */
    fun check(): Int? {
        // A known-alive player is never excused by a network failure.
        if (!playerAlive && waitingForNetwork) return null
        if (!watchdog.isStalled()) return null
        stalls++
        watchdog.beat()
        return stalls
    }

    /** The address of the player has changed: every old certainty is worthless. */
    fun forget() {
        // Resets everything, including the timer, so the new address gets a full timeout.
        playerAlive = false
        stalls = 0
        waitingForNetwork = false
        watchdog.beat()
    }

    companion object {
        /** The probe itself; evaluates to "object" once the player exists on the page. */
        const val PROBE_SCRIPT = "typeof window.evtetecPlayer"

        /**
         * Compared with its quotes, as the probe result arrives as a JSON-encoded string.
         */
        private const val BOOTED = "\"object\""
    }
}
