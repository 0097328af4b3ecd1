package com.evtetec.player

/** One captured screen as a base64-encoded JPEG with its dimensions. */
class CapturedScreen(val jpegBase64: String, val width: Int, val height: Int)
