package com.evtetec.player

import com.evtetec.player.storage.PlayerDocument

/** JavaScript payloads injected into a [android.webkit.WebView] document. */
object PlayerBridgeScripts {
    const val RESUMED_EVENT = "evtetec-android-resumed"

    /**
     * Signals that the page is active again, using its own event rather than
     * `evtetec-android-ready`.
     */
    fun resumed(document: PlayerDocument): String? =
        document.guardScript("window.dispatchEvent(new Event('$RESUMED_EVENT'));")

    fun bootstrap(document: PlayerDocument, key: LegacyChannelKey?, infoJsonQuoted: String?): String? {
        // An invalidated legacy key yields no script, rather than a wrapper built around an empty
        // key.
        if (key != null && key.current().isEmpty()) return null
        val ready = key?.injection(PlayerBridge.LEGACY_NAME, PlayerBridge.LEGACY_KEYED)
            ?: "window.dispatchEvent(new Event('evtetec-android-ready'));"
        // Replays cached info to the legacy reply handler, only if the page defines it.
        val replay = if (key != null && infoJsonQuoted != null) {
            "typeof window.EvteTecAndroidLegacyReply==='function' && " +
                "window.EvteTecAndroidLegacyReply($infoJsonQuoted);"
        } else {
            ""
        }
        // Legacy completions go through the keyed wrapper so they carry the key. A null from
        // either script builder aborts the whole bootstrap.
        val completion = document.completionScript(if (key == null) PlayerBridge.NAME else PlayerBridge.LEGACY_KEYED) ?: return null
        val ordinary = document.guardScript(replay + completion) ?: return null
        // The ready script runs first, so the keyed wrapper exists before the replay and
        // completion code uses it.
        return document.guardScript(ready + ordinary)
    }
}
