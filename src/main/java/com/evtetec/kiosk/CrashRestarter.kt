package com.evtetec.kiosk

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import kotlin.system.exitProcess

/**
 * Keeps the app alive after a crash: a kiosk must never die on the wall.
 *
 * When an uncaught exception would kill the process, a restart is scheduled a few seconds out
 * (AlarmManager survives the process dying) and the process is then killed.
 */
object CrashRestarter {
    /**
     * Wall-clock delay before the relaunch; set() is inexact, so the restart may come somewhat
     * later than this.
     */
    private const val RESTART_DELAY_MS = 3000L

    @Volatile
    private var installed = false

    /** Idempotent: installs at most once per process. */
    fun install(context: Context) {
        if (installed) return
        // Set before the handler is installed so that any later call returns at the first line.
        installed = true
        // The handler keeps only the application context, so no activity outlives the crash
        // through it.
        val appContext = context.applicationContext
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { Log.e("EvteTec", "uncaught exception in ${thread.name}, restarting the app", throwable) }
            // Each step is wrapped so that a failure to log or to schedule still reaches the kill
            // below.
            runCatching { scheduleRestart(appContext) }
            Process.killProcess(Process.myPid())
            // Only reached if killProcess returns.
            exitProcess(10)
        }
    }

    private fun scheduleRestart(context: Context) {
        val intent = Launcher.launchIntent(context) ?: return
        // CANCEL_CURRENT replaces a pending intent left by an earlier crash.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The restart fires while the app is in the background, so the creator of the
            // pending intent has to allow it to start the activity from there.
            val options = ActivityOptions.makeBasic()
                .setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                )
                .toBundle()
            PendingIntent.getActivity(context, 0, intent, flags, options)
        } else {
            PendingIntent.getActivity(context, 0, intent, flags)
        }
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP wakes the device at the wall-clock time, e.g. 3000 ms after the crash.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_DELAY_MS, pending)
    }
}
