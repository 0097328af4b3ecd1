package com.evtetec.kiosk

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Screen behaviour for a wall that nobody is looking at: keep the display alive, and wake it
 * when the app is started while it has gone dark.
 */
object ScreenKeeper {
    /** Keeps the display awake for as long as the activity is in the foreground. */
    fun keepAwake(activity: Activity) {
        // The flag holds only while this window is visible; it takes no wake lock.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars(activity)
    }

    /**
     * Turns the display on and lets the activity appear over the lock screen, asking the system
     * to dismiss the keyguard.
     */
    fun showOverLockScreen(activity: Activity) {
        // From API 27 the activity methods replace the deprecated window flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
            // The dismissal result is not observed; with a null callback, success or failure goes
            // unnoticed.
            activity.getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(activity, null)
        } else {
            @Suppress("DEPRECATION")
            activity.window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
            )
        }
    }

    /** Full-screen flags: hides the status and navigation bars for the whole display. */
    fun hideSystemBars(activity: Activity) {
        // Set on the decor view; deprecated from API 30 but still honoured.
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            // LAYOUT flags keep content laid out behind the bars, so it does not jump when they
            // appear; IMMERSIVE_STICKY hides them again after a swipe.
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
