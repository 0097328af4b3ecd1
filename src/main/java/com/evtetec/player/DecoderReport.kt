package com.evtetec.player

import android.media.MediaFormat
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the "decoders" message: for each codec, up to which resolution and frame rate the
 * device can decode, and whether in hardware.
 */
object DecoderReport {
    /** Codec keys of the report and the MIME types of their decoders. */
    val CODECS: LinkedHashMap<String, String> = linkedMapOf(
        "h264" to MediaFormat.MIMETYPE_VIDEO_AVC,
        "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC,
        "vp9" to MediaFormat.MIMETYPE_VIDEO_VP9,
        "av1" to MediaFormat.MIMETYPE_VIDEO_AV1,
    )

    const val CAPABILITY = "decoders.v1"

    /** Message type of the answer. */
    const val MESSAGE = "decoders"

    const val SOURCE = "android"

    /** A decoder as discovered on the device. */
    data class Decoder(
        val name: String,
        val hardware: Boolean,
        val maxWidth: Int,
        val maxHeight: Int,
        val fullHd: Boolean,
        val uhd: Boolean,
        val fpsFullHd: Double?,
        val fpsUhd: Double?,
    )

    /**
     * Entry for one codec: the highest level any decoder reaches, and the largest decoder at that
     * level, preferring hardware ones.
     */
    @Throws(JSONException::class)
    fun entry(decoders: List<Decoder>): JSONObject {
        // No decoders: decode false and max null, with no hardware, size or fps keys.
        if (decoders.isEmpty()) {
            return JSONObject().put("decode", false).put("max", JSONObject.NULL)
        }

        // UHD is tested first; a level needs only one decoder to reach it.
        val maxLevel = when {
            decoders.any { it.uhd } -> "2160p"
            decoders.any { it.fullHd } -> "1080p"
            else -> null
        }
        // Keeps at least one decoder, since some decoder reached the chosen level or none was
        // chosen, so the !! below always finds one. Areas are Long because 65536 × 65536 overflows
        // an Int.
        val subset = decoders.filter {
            when (maxLevel) {
                "2160p" -> it.uhd
                "1080p" -> it.fullHd
                else -> true
            }
        }

        // Hardware decoders are preferred; otherwise the largest decoder of any kind.
        val best = subset.filter { it.hardware }.maxByOrNull { it.maxWidth.toLong() * it.maxHeight }
            ?: subset.maxByOrNull { it.maxWidth.toLong() * it.maxHeight }!!

        val obj = JSONObject()
            .put("decode", true)
            .put("max", maxLevel ?: JSONObject.NULL)
            .put("hardware", best.hardware)
        // Sizes of zero, negative or above 16384 are left out of the entry.
        if (best.maxWidth in 1..16384 && best.maxHeight in 1..16384) {
            obj.put("maxWidth", best.maxWidth).put("maxHeight", best.maxHeight)
        }
        val fps: Double? = when (maxLevel) {
            "2160p" -> best.fpsUhd
            "1080p" -> best.fpsFullHd
            else -> null
        }
        // Fps is given only within (0, 1000], rounded to one decimal: 59.94 becomes 599.4, then
        // 599, then 59.9.
        if (fps != null && fps > 0.0 && fps <= 1000.0) {
            obj.put("fps", Math.round(fps * 10) / 10.0)
        }
        return obj
    }

    /**
     * Entire report: all four codecs, each with "no decoder" as an explicit case.
     */
    @Throws(JSONException::class)
    fun report(byMime: Map<String, List<Decoder>>): JSONObject {
        val obj = JSONObject().put("source", SOURCE)
        // CODECS is a LinkedHashMap, so keys come in the order h264, hevc, vp9, av1; a MIME type
        // absent from byMime is reported as no decoder.
        for ((codec, mime) in CODECS) {
            val decoders = byMime[mime] ?: emptyList()
            obj.put(codec, entry(decoders))
        }
        return obj
    }

    /** The answer message carrying [report], or null when there is none. */
    fun answer(report: JSONObject?): String =
        JSONObject()
            .put("type", MESSAGE)
            .put("report", report ?: JSONObject.NULL)
            .toString()
}
