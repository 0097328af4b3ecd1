/*
 * Turns a PackageInstaller session status broadcast into a line recorded in UpdateState: needs
 * confirmation, installed, or failed with its status and message. On a pending confirmation, the
 * installer's own prompt is started only when the broadcast's interactive flag is true.
 */
package com.evtetec.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the [PackageInstaller] session outcome for a player install and records it.
 * A confirmation prompt (STATUS_PENDING_USER_ACTION) is only shown when the session was
 * started with [EXTRA_INTERACTIVE].
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Int.MIN_VALUE marks a missing status; it matches no case, so it is recorded as a
        // failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        val state = UpdateState(context)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                state.record("install needs a confirmation on the box")
                if (intent.getBooleanExtra(EXTRA_INTERACTIVE, false)) {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context; a missing prompt intent is skipped.
                    confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(context::startActivity)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> state.record("installed")
            else -> state.record("install failed ($status) $message".trim())
        }
    }

    companion object {
        const val EXTRA_INTERACTIVE = "com.evtetec.player.update.INTERACTIVE"
    }
}
