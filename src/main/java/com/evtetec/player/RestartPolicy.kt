/*
 * Accepts only main-frame messages delivered through the message listener.
 */
package com.evtetec.player

object RestartPolicy {
    fun accepts(viaMessageListener: Boolean, isMainFrame: Boolean): Boolean =
        viaMessageListener && isMainFrame
}
