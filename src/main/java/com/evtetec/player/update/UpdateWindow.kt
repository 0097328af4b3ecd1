package com.evtetec.player.update

/** Daily maintenance window in local minutes since midnight: [startMinute, endMinute).
 *  A window that wraps midnight (22:00–04:00) has start > end. */
data class UpdateWindow(val startMinute: Int, val endMinute: Int) {
    /**
     * Equal start and end give an empty window that never contains any minute.
     */
    fun contains(minute: Int): Boolean = when {
        startMinute <= endMinute -> minute in startMinute until endMinute
        else -> minute >= startMinute || minute < endMinute // wraps midnight
    }

    /**
     * The default window covers minutes 120..299, with 300 excluded.
     */
    companion object {
        /** 02:00–05:00. */
        val DEFAULT = UpdateWindow(startMinute = 2 * 60, endMinute = 5 * 60)
    }
}
