/*
 * Exception carrying a failure code and whether retrying the command may succeed.
 */
package com.evtetec.player.storage

class StorageCommandFailure(
    val code: String,
    message: String,
    val retryable: Boolean
) : Exception(message)
