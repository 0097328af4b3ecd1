/*
 * Gathers device, Android, WebView, display, video-decoder and free-space facts into one
 * JSONObject for the diagnostics page. collect() reads them at the moment of the call, and
 * decoders() builds one entry for each video type.
 */
package com.evtetec.player

import android.app.Activity
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.DisplayMetrics

import androidx.webkit.WebViewCompat

import com.evtetec.kiosk.WebViewVersionGate

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Facts about the device that the engineering mode shows the operator.
 */
object DiagnosticsFacts {
    /**
     * Sets the order of the "decoders" array: AVC first, then HEVC.
     */
    private val VIDEO_TYPES = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)

    fun collect(activity: Activity, playerUrl: String): JSONObject {
        // May be null, in which case the package and the version show as "?".
        val webView = WebViewCompat.getCurrentWebViewPackage(activity)
        val display = activity.windowManager.defaultDisplay
        val mode = display.mode
        // Real metrics give the app's full drawing area, which can differ from the panel mode, for
        // example a 1920×1080 UI on a 3840×2160 mode.
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        return JSONObject()
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.HARDWARE})")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("shellVersion", BuildConfig.VERSION_NAME)
            .put("playerUrl", playerUrl)
            .put("webViewPackage", webView?.packageName ?: "?")
            .put("webViewVersion", webView?.versionName ?: "?")
            .put("webViewSupported", WebViewVersionGate.isSupported(webView?.versionName))
            .put("minWebViewMajor", WebViewVersionGate.MIN_MAJOR)
            .put("displayMode", "${mode.physicalWidth}×${mode.physicalHeight} @ ${mode.refreshRate.roundToInt()} Hz")
            .put("uiResolution", "${metrics.widthPixels}×${metrics.heightPixels}")
            .put("displayModes", JSONArray(display.supportedModes.map {
                "${it.physicalWidth}×${it.physicalHeight} @ ${it.refreshRate.roundToInt()} Hz"
            }.distinct()))
            .put("decoders", JSONArray(VIDEO_TYPES.map { decoders(it) }))
            // Free space where the app's files live; see DiskSpace.
            .put("freeBytes", DiskSpace.freeBytes(activity.filesDir))
    }

    private fun decoders(mime: String): JSONObject {
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } }
        // The first list holds the codecs for which ShellDecoders.isSoftware returns true.
        val (software, hardware) = infos.partition(ShellDecoders::isSoftware)
        val ok2160p = hardware.any {
            // Only hardware decoders count; a codec whose capabilities cannot be read counts as
            // unable.
            runCatching { it.getCapabilitiesForType(mime).videoCapabilities.isSizeSupported(3840, 2160) }.getOrDefault(false)
        }
        return JSONObject()
            .put("mime", mime)
            .put("hardware", JSONArray(hardware.map { it.name }))
            .put("software", JSONArray(software.map { it.name }))
            .put("hardware2160p", ok2160p)
    }
}
