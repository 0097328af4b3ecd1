package com.evtetec.player

/**
 * Origins are compared as exact strings, so playerOrigin must be in the form PlayerUrl.originOf
 * returns.
 */
object NavigationPolicy {
    /**
     * A main-frame navigation must stay on the player origin. Subframe
     * navigations are not restricted here.
     */
    fun allows(playerOrigin: String, target: String, isMainFrame: Boolean): Boolean =
        !isMainFrame || PlayerUrl.originOf(target) == playerOrigin
}
