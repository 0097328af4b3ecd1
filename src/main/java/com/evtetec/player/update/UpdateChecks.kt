package com.evtetec.player.update

/**
 * The player's check-scheduling rules. Scheduling, the clock, jitter and the decision
 * function are passed in.
 */
class UpdateChecks(
    private val post: (delayMs: Long, action: () -> Unit) -> Unit,
    private val nowMs: () -> Long,
    private val localMinute: () -> Int,
    private val jitterMinutes: () -> Int,
    private val check: (CheckTrigger) -> UpdateDecision?,
    private val window: UpdateWindow = UpdateWindow.DEFAULT
) {
    /**
     * Null means no request has been accepted yet, so the first one always passes the debounce.
     */
    private var lastRestartCheckAt: Long? = null
    private var lastCmsRequestAt: Long? = null
    private var windowCheckPending = false

    /** Starts the periodic checks: the first after [FIRST_CHECK_MS], then every [CHECK_EVERY_MS]. */
    fun start() {
        post(FIRST_CHECK_MS) { scheduled() }
    }

    /**
     * The boot check: while a check cannot run (no decision), it is retried every
     * [BOOT_RETRY_MS] until [BOOT_WAIT_MS] have passed; then [done] gets the last result.
     */
    fun atBoot(done: (UpdateDecision?) -> Unit) {
        val deadline = nowMs() + BOOT_WAIT_MS
        fun attempt() {
            val decision = run(CheckTrigger.BOOT)
            // Retries only while another attempt fits before the deadline. With 60 s and 10 s this
            // makes about six attempts (0 to 50 s), then reports the last result, possibly null.
            if (decision == null && nowMs() + BOOT_RETRY_MS < deadline) {
                post(BOOT_RETRY_MS) { attempt() }
            } else {
                done(decision)
            }
        }
        post(0) { attempt() }
    }

    /** Checks after a restart from the CMS. Debounced by [RESTART_CHECK_GAP_MS]. */
    fun afterCmsRestart(): Boolean = synchronized(this) {
        val now = nowMs()
        if (lastRestartCheckAt != null && now - lastRestartCheckAt!! < RESTART_CHECK_GAP_MS)
            return@synchronized false
        // Only accepted calls set this, so rejected repeats never push the next allowed call
        // further out.
        lastRestartCheckAt = now
        post(0) { run(CheckTrigger.CMS_RESTART) }
        true
    }

    /** Checks when the CMS requests an update for this box. Debounced by [CMS_REQUEST_GAP_MS]. */
    fun onCmsRequest(): Boolean = synchronized(this) {
        val now = nowMs()
        if (lastCmsRequestAt != null && now - lastCmsRequestAt!! < CMS_REQUEST_GAP_MS)
            return@synchronized false
        lastCmsRequestAt = now
        post(0) { run(CheckTrigger.CMS_REQUEST) }
        true
    }

    /** A manual check, run at once. */
    fun installNow() {
        post(0) { run(CheckTrigger.ENGINEERING) }
    }

    /** Scheduled ticks only — one result never changes the schedule. */
    private fun scheduled() {
        run(CheckTrigger.SCHEDULED)
        // Rescheduled after the check returns, so each interval counts from the end of the
        // previous check.
        post(CHECK_EVERY_MS) { scheduled() }
    }

    /**
     * Runs a check; an [UpdateDecision.OutsideWindow] result arms a check at the window,
     * on any trigger.
     */
    private fun run(trigger: CheckTrigger): UpdateDecision? {
        // Cleared before the check, so a window check that again finds the window closed can arm
        // the next one.
        if (trigger == CheckTrigger.WINDOW) synchronized(this) { windowCheckPending = false }
        val decision = check(trigger)
        // This includes the WINDOW trigger itself, which then re-arms another window check.
        if (decision == UpdateDecision.OutsideWindow) checkAtWindow()
        return decision
    }

    /**
     * Arm a check for when the update window opens, with jitter so a venue's boxes do not
     * fetch in the same second. One pending check at a time: periodic checks outside the
     * window must not each queue their own window check.
     */
    private fun checkAtWindow() {
        synchronized(this) {
            if (windowCheckPending) return
            windowCheckPending = true
            // Example: minute 1380 with a window start of 120 gives 180, plus 0 to 30 jitter, so
            // 180 to 210 minutes.
            val delay = minutesUntil(localMinute(), window.startMinute) +
                    jitterMinutes().coerceIn(0, WINDOW_JITTER_MINUTES)
            post(delay * 60_000L) { run(CheckTrigger.WINDOW) }
        }
    }

    companion object {
        const val FIRST_CHECK_MS = 10 * 60_000L
        const val CHECK_EVERY_MS = 6 * 60 * 60_000L
        const val RESTART_CHECK_GAP_MS = 60_000L
        const val CMS_REQUEST_GAP_MS = 60_000L
        /** How long the boot check keeps retrying. */
        const val BOOT_WAIT_MS = 60_000L
        const val BOOT_RETRY_MS = 10_000L
        /** Uptime below which a start counts as a power-on. */
        const val BOOT_UPTIME_MS = 5 * 60_000L
        const val WINDOW_JITTER_MINUTES = 30

        fun startedByPowerOn(uptimeMs: Long) = uptimeMs < BOOT_UPTIME_MS

        /**
         * Minutes from minute-of-day [from] until the next minute-of-day [to]; a full day
         * when they are equal.
         */
        fun minutesUntil(from: Int, to: Int): Int {
            val delta = Math.floorMod(to - from, 24 * 60)
            return if (delta == 0) 24 * 60 else delta
        }
    }
}
