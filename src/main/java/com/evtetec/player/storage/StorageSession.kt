/*
 * Tracks a random nonce and epoch for an origin; authorized accepts only the pair produced by the
 * latest rotate.
 */
package com.evtetec.player.storage

import java.security.SecureRandom

class StorageSession(val playerOrigin: String) {
    private val random = SecureRandom()

    @Volatile
    var epoch: Long = 0
        private set

    @Volatile
    private var nonce: String = ""

    @Synchronized
    fun rotate(): String {
        epoch += 1
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // 32 random bytes become 64 lowercase hex characters.
        nonce = bytes.joinToString("") { "%02x".format(it) }
        return nonce
    }

    fun authorized(candidate: String, candidateEpoch: Long): Boolean =
        candidateEpoch == epoch && candidate == nonce && nonce.isNotEmpty()

    @Synchronized
    fun currentNonce(): String = nonce
}
