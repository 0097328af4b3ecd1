/*
 * Plain data form of a storage failure code, message and retry flag.
 */
package com.evtetec.player.storage

data class StorageError(val code: String, val message: String, val retryable: Boolean)
