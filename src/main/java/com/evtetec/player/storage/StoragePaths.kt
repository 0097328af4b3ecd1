/*
 * Splits path into its segments below base, rejecting a path outside base or one with empty, '.'
 * or '..' segments; base itself gives an empty list.
 */
package com.evtetec.player.storage

import java.io.File

internal fun storagePathParts(base: File, path: File): List<String> {
    val root = base.absoluteFile.path.trimEnd('/')
    val candidate = path.absoluteFile.path
    require(candidate == root || candidate.startsWith("$root/")) { "media path escapes app files" }
    if (candidate == root) return emptyList()
    val parts = candidate.removePrefix("$root/").split('/')
    require(parts.all { it.isNotEmpty() && it != "." && it != ".." }) { "invalid media path" }
    return parts
}
