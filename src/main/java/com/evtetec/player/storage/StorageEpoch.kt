/*
 * Counter that tags work; invalidate bumps it and returns the old value, which then fails
 * isCurrent.
 */
package com.evtetec.player.storage

import java.util.concurrent.atomic.AtomicLong

class StorageEpoch {
    private val value = AtomicLong()

    fun current(): Long = value.get()

    fun invalidate(): Long = value.getAndIncrement()

    fun isCurrent(candidate: Long): Boolean = candidate == value.get()
}
