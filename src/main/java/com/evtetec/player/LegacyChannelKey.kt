package com.evtetec.player

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Secret for old package-compatible JavaScript channels.
 *
 * [rotate] issues a fresh random key and [invalidate] clears it; an empty key
 * accepts nothing.
 */
class LegacyChannelKey(private val random: (ByteArray) -> Unit = SecureRandom()::nextBytes) {
    @Volatile
    private var key = ""

    /**
     * rotate and invalidate are serialized; current and accepts read the volatile field without
     * locking.
     */
    @Synchronized
    fun rotate(): String {
        val bytes = ByteArray(KEY_BYTES)
        random(bytes)
        // 16 random bytes become 32 lowercase hex characters. The stored key and the returned
        // string are the same value.
        return bytes.joinToString(separator = "") { "%02x".format(it) }.also { key = it }
    }

    @Synchronized
    fun invalidate() {
        key = ""
    }

    fun current(): String = key

    /** Compares attacker-supplied text without opening a timing side channel. */
    fun accepts(candidate: String?): Boolean {
        // The key is read once, so a concurrent rotate cannot change it partway through the
        // comparison.
        val expected = key
        return expected.isNotEmpty() && candidate != null &&
            MessageDigest.isEqual(expected.toByteArray(), candidate.toByteArray())
    }

    /** Wraps the legacy channel so every message posted through it carries this key. */
    fun injection(channelName: String, keyedName: String): String {
        // The key is hex only, so it can sit in a JavaScript string literal without escaping.
        // channelName and keyedName are inserted verbatim as property names.
        val quotedKey = "\"${current()}\""
        return "(function(){" +
            "const raw=window.$channelName;const k=$quotedKey;" +
            "if(!raw||!k)return;" +
            "window.$keyedName={postMessage:function(s){const m=JSON.parse(s);m.key=k;raw.postMessage(JSON.stringify(m));}};" +
            "window.dispatchEvent(new Event('evtetec-android-ready'));" +
            "})();"
    }

    companion object {
        const val KEY_BYTES = 16
    }
}
