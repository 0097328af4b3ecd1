package com.evtetec.player

/**
 * Validates a reboot request and records its id before rebooting, so the same
 * id does not trigger a second reboot.
 */
class RebootRequests(
    private val store: Store,
    private val deviceOwner: () -> Boolean,
    private val uptimeMs: () -> Long,
    private val reboot: () -> Unit,
) {
    enum class Outcome {
        REBOOTING, UNTRUSTED, INVALID_ID, NOT_DEVICE_OWNER,
        ALREADY_TAKEN, TOO_SOON_AFTER_BOOT, NOT_STORED, FAILED,
    }

    interface Store {
        fun last(): String?
        fun remember(requestId: String): Boolean
    }

    fun lastTaken(): String? = store.last()

    /**
     * Synchronized so two calls with the same id cannot both pass the last() check before
     * remember().
     */
    @Synchronized
    fun handle(requestId: String?, trusted: Boolean): Outcome {
        if (!trusted) return Outcome.UNTRUSTED
        if (requestId?.matches(ID) != true) return Outcome.INVALID_ID
        if (!deviceOwner()) return Outcome.NOT_DEVICE_OWNER
        // Only the most recent id is compared, and case-sensitively.
        if (store.last() == requestId) return Outcome.ALREADY_TAKEN
        if (uptimeMs() < MIN_UPTIME_MS) return Outcome.TOO_SOON_AFTER_BOOT
        // The id is recorded before rebooting. If reboot throws, a retry with the same id returns
        // ALREADY_TAKEN.
        if (!store.remember(requestId)) return Outcome.NOT_STORED
        return runCatching(reboot).fold({ Outcome.REBOOTING }, { Outcome.FAILED })
    }

    companion object {
        /**
         * 600,000 ms, ten minutes.
         */
        const val MIN_UPTIME_MS = 10 * 60 * 1000L
        /**
         * 8-4-4-4-12 hex groups, either case, anchored to the whole string.
         */
        private val ID = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
        )

        /**
         * Main-frame messages must arrive through the message listener; messages
         * not delivered through it are accepted only when they carry the page key.
         */
        fun accepts(viaMessageListener: Boolean, isMainFrame: Boolean, carriesPageKey: Boolean): Boolean =
            RestartPolicy.accepts(viaMessageListener, isMainFrame) || (!viaMessageListener && carriesPageKey)

        /** Boot wall-clock time truncated to whole seconds. */
        fun bootedAt(nowMs: Long, elapsedMs: Long): Long =
            (nowMs - elapsedMs) / 1000 * 1000
    }
}
