package com.evtetec.player

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.view.PixelCopy
import java.io.ByteArrayOutputStream

/**
 * Takes a screenshot of the activity's own window with PixelCopy.
 *
 * The copy and the encoding run on a worker thread, not the main thread. Only one copy runs at a
 * time.
 */
class ScreenCapture(
    private val activity: Activity,
    private val main: Handler,
) {
    /** One worker thread that receives the copies and encodes them. */
    private val worker = HandlerThread("screenshot").apply { start() }
    private val workerHandler = Handler(worker.looper)

    /**
     * Cleared only inside main.post, so capture is expected to run on the thread of main for this
     * flag to be read consistently.
     */
    private var busy = false

    /**
     * Calls [done] once with the encoded screen or why there is not one. Once a copy has been
     * started, [done] is called on the main thread.
     */
    fun capture(maxEdge: Int, maxBytes: Int, done: (Result<CapturedScreen>) -> Unit) {
        // Before a copy starts, done runs at once on the caller's thread.
        if (!isSupported()) {
            done(Result.failure(UnsupportedOperationException("screenshots need Android 8.0")))
            return
        }
        if (busy) {
            done(Result.failure(IllegalStateException("a screenshot is already being taken")))
            return
        }
        val window = activity.window
        val view = window.decorView
        if (view.width == 0 || view.height == 0) {
            done(Result.failure(IllegalStateException("the window has no size yet")))
            return
        }

        // Set before the allocation so an overlapping call is refused; every path from here on
        // clears it again.
        busy = true
        val source = try {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            busy = false
            done(Result.failure(
                IllegalStateException("not enough memory for a ${view.width}x${view.height} copy")
            ))
            return
        }
        /** Frees the full-size copy and reports on the main thread. */
        val finish = { result: Result<CapturedScreen> ->
            source.recycle()
            main.post { busy = false; done(result) }
        }
        try {
            // The callback runs on workerHandler, so the JPEG encoding stays off the main thread.
            PixelCopy.request(window, source, { result ->
                if (result != PixelCopy.SUCCESS) {
                    finish(Result.failure(IllegalStateException("PixelCopy failed: $result")))
                } else {
                    finish(runCatching { encode(source, maxEdge, maxBytes) })
                }
            }, workerHandler)
        } catch (e: IllegalArgumentException) {
            // The request can be refused outright.
            finish(Result.failure(e))
        }
    }

    fun close() {
        // Lets a copy already queued on the worker finish before the thread ends.
        worker.quitSafely()
    }

    private fun encode(full: Bitmap, maxEdge: Int, maxBytes: Int): CapturedScreen {
        val (width, height) = ScreenshotEncoding.scaledSize(full.width, full.height, maxEdge)
        val scaled = if (width == full.width && height == full.height) full
            else Bitmap.createScaledBitmap(full, width, height, true)
        try {
            val jpeg = ScreenshotEncoding.withinLimit(maxBytes) { quality ->
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.toByteArray()
            } ?: throw IllegalStateException("the screenshot does not fit in $maxBytes bytes")
            return CapturedScreen(Base64.encodeToString(jpeg, Base64.NO_WRAP), width, height)
        } finally {
            // Only a separate scaled copy is freed here; full is the source, which finish
            // recycles.
            if (scaled !== full) scaled.recycle()
        }
    }

    companion object {
        fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
