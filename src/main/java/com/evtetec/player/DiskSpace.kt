package com.evtetec.player

import java.io.File

/**
 * Свободное место на носителе, добытое нативно для страницы диагностики.
 */
object DiskSpace {
    /** Тип ответа, которым страница узнаёт о свободном месте. */
    const val CAPABILITY = "diskFree"

    /** Сколько байт свободно в [dir]. При ошибке — ноль; отрицательное
     *  значение зажимается в ноль. */
    fun freeBytes(dir: File): Long = runCatching { dir.usableSpace }.getOrDefault(0L).coerceAtLeast(0L)

    /** JSON-ответ со свободным местом для страницы. */
    fun answer(bytes: Long): String = """{"type":"$CAPABILITY","bytes":${bytes.coerceAtLeast(0)}}"""
}
