package com.evtetec.player

/** Recognising a software codec of the appliance. */
object CodecNames {
    /**
     * Whether the decoder bearing the name [name] is a software decoder.
     *
     *  - `omx.google.*`  - OpenMAX software plugins of Google
     *  - `omx.ffmpeg.*`  - the OpenMAX FFmpeg wrapper
     *  - `c2.android.*`  - the Codec2 software names
     *  - names containing `.sw.`
     */
    fun isSoftware(name: String): Boolean {
        // Lowercased so "OMX.google.h264.decoder" matches; ".sw." may appear anywhere in the name.
        val lower = name.lowercase()
        return lower.startsWith("omx.google.") ||
            lower.startsWith("c2.android.") ||
            lower.startsWith("omx.ffmpeg.") ||
            ".sw." in lower
    }
}
