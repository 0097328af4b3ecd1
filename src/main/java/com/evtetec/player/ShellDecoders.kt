/*
 * Builds, for each MIME type in DecoderReport.CODECS, the list of decoders with their size limits
 * and 1080p and 2160p support, then hands that map to DecoderReport.report. report filters the
 * regular codec list to decoders, and decoder probes each one's video capabilities through takes
 * and fpsAt. A build that throws gives null and is not cached, so the next call tries again.
 */
package com.evtetec.player

import android.annotation.SuppressLint
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import org.json.JSONObject

/**
 * Reports the video decoders this device has for each codec. Cached once built, since it does not
 * change.
 */
object ShellDecoders {
    /**
     * Volatile makes a report built on one thread visible to others; two first calls may both
     * build it, and the last write stays.
     */
    @Volatile
    private var cached: JSONObject? = null

    fun report(): JSONObject? {
        cached?.let { return it }
        val built = runCatching {
            val all = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            val decoders = all.codecInfos.filter { !it.isEncoder }
            // A decoder matches when any of its types equals the MIME type, ignoring case;
            // decoders whose probe fails are dropped.
            val byMime = DecoderReport.CODECS.values.associateWith { mime ->
                decoders
                    .filter { d -> d.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
                    .mapNotNull { d -> decoder(d, mime) }
            }
            DecoderReport.report(byMime)
        }.getOrNull()
        if (built != null) cached = built
        return built
    }

    private fun decoder(
        info: MediaCodecInfo,
        mime: String,
    ): DecoderReport.Decoder? {
        return runCatching {
            // Codecs with no video capabilities for this type are left out.
            val caps = info.getCapabilitiesForType(mime).videoCapabilities ?: return null
            val hd = takes(caps, 1920, 1080)
            val uhd = takes(caps, 3840, 2160)
            DecoderReport.Decoder(
                name = info.name,
                hardware = !isSoftware(info),
                maxWidth = caps.supportedWidths.upper,
                maxHeight = caps.supportedHeights.upper,
                fullHd = hd,
                uhd = uhd,
                fpsFullHd = if (hd) fpsAt(caps, 1920, 1080) else null,
                fpsUhd = if (uhd) fpsAt(caps, 3840, 2160) else null,
            )
        }.getOrNull()
    }

    /** Whether the size plays at 30 fps in either orientation. */
    private fun takes(caps: MediaCodecInfo.VideoCapabilities, w: Int, h: Int): Boolean =
        caps.areSizeAndRateSupported(w, h, 30.0) || caps.areSizeAndRateSupported(h, w, 30.0)

    /**
     * Tries landscape first, then portrait; null only if both throw.
     */
    private fun fpsAt(caps: MediaCodecInfo.VideoCapabilities, w: Int, h: Int): Double? =
        runCatching { caps.getSupportedFrameRatesFor(w, h).upper }.getOrNull()
            ?: runCatching { caps.getSupportedFrameRatesFor(h, w).upper }.getOrNull()

    @SuppressLint("NewApi")
    fun isSoftware(info: MediaCodecInfo): Boolean {
        // isSoftwareOnly needs Android 10; on older releases, or when it answers false, the name
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isSoftwareOnly) return true
        return CodecNames.isSoftware(info.name)
    }
}
