package com.evtetec.player

/**
 * Escalating WebView fault handling. The first failure reloads; the second
 * restarts the renderer; later faults also clear the cache.
 */
enum class Recovery {
    RELOAD,
    RESTART_RENDERER,
    CLEAR_CACHE_AND_RESTART,
    ;

    companion object {
        /**
         * Attempt 7 gives CLEAR_CACHE_AND_RESTART. Zero or negative attempts throw.
         */
        fun forAttempt(attempt: Int): Recovery {
            require(attempt >= 1) { "attempts are 1-based: $attempt" }
            return when (attempt) {
                1 -> RELOAD
                2 -> RESTART_RENDERER
                else -> CLEAR_CACHE_AND_RESTART
            }
        }
    }
}
