package com.evtetec.kiosk

import android.content.Context
import android.content.Intent

/**
 * Starts the app on the operating system's own initiative rather than because the user tapped
 * the icon.
 */
object Launcher {
    /**
     * Null when the package has no launcher activity; NEW_TASK lets it start from a non-activity
     * context or pending intent.
     */
    fun launchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

    fun launch(context: Context) {
        val intent = launchIntent(context) ?: return
        context.startActivity(intent)
    }
}
