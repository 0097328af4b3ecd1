package com.evtetec.player

import com.evtetec.player.storage.PlayerDocument

/**
 * Page lifecycle coordinator. Runs the committed, bridge and storage stages for
 * the current page, re-checking that the page is still current between them,
 * and calls [finished] once per page after both the bootstrap and the
 * page-complete signal have been seen for that page.
 */
class PlayerPageBootstrap(
    private val origin: String,
    private val document: PlayerDocument,
    private val lifecycle: PlayerLoadOwner,
    private val currentUrl: () -> String?,
    private val isCurrent: () -> Boolean,
    private val committed: () -> Unit,
    private val bridge: () -> Unit,
    private val storage: () -> Unit,
    private val finished: () -> Unit,
) {
    /**
     * Each field holds the checkpoint of the page that reached that stage. Signals from an earlier
     * page therefore never combine with a later one.
     */
    private var bootstrappedPage: Long? = null
    private var completePage: Long? = null
    private var completedPage: Long? = null

    private fun current(page: Long): Boolean =
        isCurrent() && lifecycle.current(page) && document.isActive &&
            PlayerUrl.originOf(currentUrl()) == origin

    fun bootstrap(url: String?) {
        if (!isCurrent() || !lifecycle.current() || PlayerUrl.originOf(url) != origin ||
            PlayerUrl.originOf(currentUrl()) != origin) return
        // The page is captured before the asynchronous bootstrap, so a navigation in between makes
        // every stage bail out.
        val page = lifecycle.checkpoint()
        document.bootstrap {
            // Committed and bridge run together. Storage runs only if the page survived them, and
            // settling only if it survived storage.
            if (!current(page)) return@bootstrap
            committed()
            bridge()
            if (!current(page)) return@bootstrap
            storage()
            if (!current(page)) return@bootstrap
            bootstrappedPage = page
            maybeSettle(page)
        }
    }

    fun pageComplete(identity: String?) {
        // The page-complete signal counts for whichever page is current when it arrives.
        val page = lifecycle.checkpoint()
        if (!current(page) || !document.acceptsIdentity(identity)) return
        completePage = page
        maybeSettle(page)
    }

    private fun maybeSettle(page: Long) {
        if (!current(page) || bootstrappedPage != page || completePage != page) return
        // Repeated bootstrap or complete signals for one page call finished only once.
        if (completedPage == page) return
        completedPage = page
        finished()
    }
}
