package com.evtetec.player

import com.evtetec.player.storage.PlayerDocument

/**
 * Trusted/untrusted boundary of the player bridge.
 *
 * The boundary is enforced twice: in dispatch, and immediately before the
 * reply is written back to the WebView. A navigation or close between
 * dispatch and completion advances [checkpoint], so an old document never
 * receives the callback.
 */
class PlayerBridgeBoundary(
    private val playerOrigin: String,
    private val key: LegacyChannelKey,
    private val document: PlayerDocument,
    private val currentOrigin: () -> String?
) {
    /**
     * Methods taking reply return data to the page; the others only act. reboot receives whether
     * the request was accepted.
     */
    interface Effects {
        fun diskFree(reply: (String) -> Unit)
        fun decoders(reply: (String) -> Unit)
        fun network(reply: (String) -> Unit)
        fun info(reply: (String) -> Unit)
        fun logs(reply: (String) -> Unit)
        fun wifiStatus(reply: (String) -> Unit)
        fun wifiProfiles(reply: (String) -> Unit)
        fun rebootStatus(reply: (String) -> Unit)
        fun updateStatus(reply: (String) -> Unit)
        fun screenshot(reply: (String) -> Unit)
        fun volume()
        fun update()
        fun alive()
        fun restart()
        fun reboot(trusted: Boolean)
    }

    @Volatile
    private var closed = false

    /** Increments on navigation and on close. A callback from an earlier value is dropped. */
    @Volatile
    private var generation = 0L

    fun checkpoint(): Long = generation

    /**
     * Advances the generation and rotates the legacy credential; closes the
     * bridge if the document refuses the navigation.
     */
    @Synchronized
    fun onNavigation(): Boolean {
        if (closed) return false
        // A refused navigation closes the bridge for good; close advances the generation itself.
        if (!document.onNavigation()) { close(); return false }
        // Both steps happen under the lock, so a callback from the previous page fails on both
        // generation and key.
        generation++
        key.rotate()
        return true
    }

    /** Permanently denies the privileged surface. */
    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        document.close()
        // Advancing here makes every reply closure captured before close fail its current() check.
        generation++
        key.invalidate()
    }

    private fun current(page: Long): Boolean {
        // currentOrigin() is read at call time, so a WebView that has left the player origin is
        // rejected even within the same generation.
        return !closed && document.isActive && page == generation && currentOrigin() == playerOrigin
    }

    /** True while the page is still live and the credential matches the current legacy key. */
    fun acceptsLegacy(credential: String?, page: Long): Boolean =
        !closed && document.isActive && page == generation && key.accepts(credential)

    fun bootstrap(inject: () -> Unit) {
        // Uses the live generation, so this only checks that the bridge is open, active and on the
        // player origin.
        if (current(checkpoint())) inject()
    }

    fun legacy(
        type: String,
        credential: String?,
        page: Long,
        effects: Effects,
        reply: (String) -> Unit
    ) {
        // Legacy messages need both a live page and the current key. Restart and reboot
        // permissions use fixed legacy flags.
        if (!current(page) || !acceptsLegacy(credential, page)) return
        dispatch(
            type,
            restart = RestartPolicy.accepts(false, false),
            reboot = RebootRequests.accepts(false, false, true),
            effects = effects,
            reply = { if (current(page) && acceptsLegacy(credential, page)) reply(it) }
        )
    }

    fun modern(
        type: String,
        sourceOrigin: String,
        isMainFrame: Boolean,
        page: Long,
        effects: Effects,
        reply: (String) -> Unit
    ) {
        // Subframe messages are ignored entirely, so isMainFrame is always true in the policy
        // calls below.
        if (!current(page) || sourceOrigin != playerOrigin || !isMainFrame) return
        dispatch(
            type,
            restart = RestartPolicy.accepts(true, isMainFrame),
            reboot = RebootRequests.accepts(true, isMainFrame, false),
            effects = effects,
            reply = { if (current(page)) reply(it) }
        )
    }

    fun legacyComplete(
        credential: String?,
        identity: String?,
        page: Long,
        complete: (String) -> Unit
    ) {
        if (current(page) && acceptsLegacy(credential, page) && document.acceptsIdentity(identity)) {
            // complete receives the identity only after the document has accepted it.
            complete(identity!!)
        }
    }

    fun modernComplete(
        identity: String?,
        sourceOrigin: String,
        isMainFrame: Boolean,
        page: Long,
        complete: (String) -> Unit
    ) {
        if (current(page) && sourceOrigin == playerOrigin && isMainFrame &&
            document.acceptsIdentity(identity)) {
            complete(identity!!)
        }
    }

    private fun dispatch(
        type: String,
        restart: Boolean,
        reboot: Boolean,
        effects: Effects,
        reply: (String) -> Unit
    ) {
        // Unknown types are ignored with no reply. A refused restart is dropped silently, while
        // reboot is always forwarded with the decision.
        when (type) {
            "diskFree" -> effects.diskFree(reply)
            "decoders" -> effects.decoders(reply)
            "network" -> effects.network(reply)
            "alive" -> effects.alive()
            "info" -> effects.info(reply)
            "logs" -> effects.logs(reply)
            "wifiStatus" -> effects.wifiStatus(reply)
            "wifiProfiles" -> effects.wifiProfiles(reply)
            "updateStatus" -> effects.updateStatus(reply)
            "screenshot" -> effects.screenshot(reply)
            "volume" -> effects.volume()
            "update" -> effects.update()
            "restart" -> if (restart) effects.restart()
            "reboot" -> effects.reboot(reboot)
            "rebootStatus" -> effects.rebootStatus(reply)
        }
    }
}
