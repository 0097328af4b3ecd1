package com.evtetec.player.update

/**
 * Why a check is running; each trigger carries its own rules, and they all funnel into
 * the one decision point.
 */
enum class CheckTrigger(val manual: Boolean, val note: String,
                        val anyTime: Boolean = false,
                        val everyone: Boolean = false) {
    /** Device power-on. */
    BOOT(false, " (at power-on)", anyTime = true),
    /** The periodic check. */
    SCHEDULED(false, ""),
    /** After a restart from the CMS. */
    CMS_RESTART(false, " (after a restart from the CMS)"),
    /** A check that found an update outside the window, when the window opens. */
    WINDOW(false, " (at the update window)"),
    /** The CMS requested an update for this box. */
    CMS_REQUEST(false, " (update requested from the CMS)", anyTime = true, everyone = true),
    /** A manual check, run at once. */
    ENGINEERING(true, "")
}
