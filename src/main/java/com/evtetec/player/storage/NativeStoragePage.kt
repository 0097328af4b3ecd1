package com.evtetec.player.storage

/** Minimal page contract so the bridge does not depend on an Android WebView directly. */
interface NativeStoragePage {
    val url: String?
    fun install(channel: NativeStorageChannel)
    /**
     * The channel re-checks session and page state inside every posted action.
     */
    fun post(action: () -> Unit)
    fun evaluate(script: String)
}
