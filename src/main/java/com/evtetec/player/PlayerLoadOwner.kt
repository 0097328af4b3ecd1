/*
 * Coordinates one origin's main-frame load. load() validates and applies a spec. requested()
 * records a same-origin GET navigation that started() may later adopt. networkError(), finished()
 * and retry() derive follow-up specs. The retired, awaitingStart and requested fields carry state
 * between these calls, and most methods return early once retired.
 */
package com.evtetec.player

import com.evtetec.player.storage.PlayerDocument

/**
 * Main-frame load coordinator for the player origin. Loads and navigations that
 * cannot continue in the current document retire this owner and hand the next
 * spec to [replace]. Cross-origin events do not advance the page.
 */
class PlayerLoadOwner(
    private val origin: String,
    initial: PlayerLoadSpec,
    private val document: PlayerDocument,
    private val advance: () -> Boolean,
    private val closeChannels: () -> Unit,
    private val replace: (PlayerLoadSpec, Boolean) -> Unit,
) {
    /**
     * validated throws IllegalArgumentException for a URL outside origin, so construction fails on
     * such a spec.
     */
    var loadSpec: PlayerLoadSpec = initial.validated(origin)
        private set

    var retired = false
        private set

    var mainFrameFailed = false
        private set

    private var awaitingStart = false
    private var requested: PlayerLoadSpec? = null
    fun checkpoint(): Long = document.checkpoint()

    /**
     * The default argument compares the checkpoint with itself, so a bare call only checks that
     * the owner is not retired.
     */
    fun current(page: Long = checkpoint()): Boolean =
        !retired && page == checkpoint()

    fun load(spec: PlayerLoadSpec, apply: (PlayerLoadSpec) -> Unit) {
        if (retired) return
        loadSpec = spec.validated(origin)
        requested = null
        // When advance() refuses, the spec goes to replace through retire and apply is never
        // called.
        if (!advance()) {
            retire(loadSpec)
            return
        }
        awaitingStart = true
        mainFrameFailed = false
        apply(loadSpec)
    }

    fun requested(url: String, method: String): Boolean {
        // Returns false only when a same-origin navigation is recorded in an active document.
        if (retired || PlayerUrl.originOf(url) != origin) return true
        // A non-GET method leaves next null, so retire falls back to loadSpec with waitForRetry
        // true.
        val next = loadSpec.copy(url = url, reason = "main navigation")
            .takeIf { method == "GET" }
        if (!document.isActive) {
            retire(next ?: loadSpec, next == null)
            return true
        }
        requested = next
        return false
    }

    fun started(url: String?): Boolean {
        if (retired) return false
        if (awaitingStart && PlayerUrl.equivalentForStart(loadSpec.url, url)) {
            awaitingStart = false
            return true
        }
        awaitingStart = false
        // A recorded request is adopted only on an exact URL string match.
        val next = requested?.takeIf { it.url == url }
        requested = null
        if (PlayerUrl.originOf(url) != origin || !document.isActive || !advance()) {
            retire(next ?: loadSpec, next == null)
            return false
        }
        if (next != null) loadSpec = next
        mainFrameFailed = false
        return true
    }

    /**
     * Returns the exact cache-only spec that should be applied to the current
     * WebView, or null when this owner has no fallback left.
     */
    fun networkError(): PlayerLoadSpec? {
        if (retired) return null
        return if (!loadSpec.fromCache) {
            loadSpec.copy(fromCache = true, reason = "HTTP cache fallback")
        } else {
            // Already cache-only, so no fallback remains.
            mainFrameFailed = true
            null
        }
    }

    fun finished() {
        // Clears the cache flag so later retries can use the network again.
        if (!retired) loadSpec = loadSpec.copy(fromCache = false)
    }

    fun retry(fromCache: Boolean): PlayerLoadSpec =
        loadSpec.copy(fromCache = fromCache, reason = "network retry")

    fun retire(spec: PlayerLoadSpec = loadSpec, waitForRetry: Boolean = false) {
        if (retired) return
        retired = true
        closeChannels()
        replace(spec.validated(origin), waitForRetry)
    }

    /**
     * Retires without calling replace, so no follow-up load is requested.
     */
    fun close() {
        if (retired) return
        retired = true
        closeChannels()
    }
}
