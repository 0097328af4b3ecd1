package com.evtetec.player.storage

internal data class StorageError(val code: String, val message: String, val retryable: Boolean)
