package com.evtetec.kiosk

/**
 * Decides from the installed WebView's version whether it can be used at all.
 */
object WebViewVersionGate {
    /** The smallest supported major version. */
    const val MIN_MAJOR = 61

    /** Major version from a "Chrome/NN" token. */
    private val chromeToken = Regex("""Chrome/(\d+)""")

    /** Number like "61.0.3163.98", "61", "61.0.0.0". */
    private val leadingVersion = Regex("""^(\d+)(?:\.|$)""")

    /**
     * Major version from a package version name or a user agent.
     * No number present: null.
     */
    fun majorOf(version: String?): Int? {
        if (version.isNullOrBlank()) return null
        // A Chrome/ token wins; otherwise the string must start with digits followed by a dot or
        // its end, so "61abc" gives null. Too many digits for an Int also give null.
        return (chromeToken.find(version) ?: leadingVersion.find(version))
            ?.groupValues?.get(1)?.toIntOrNull()
    }

    /** The package version if it has a major version, otherwise the Chrome version from the user agent. */
    fun versionOf(packageVersion: String?, userAgent: String?): String? = when {
        // Returned unchanged when it yields a major; otherwise only the dotted Chrome version,
        // e.g. "61.0.3163.98".
        majorOf(packageVersion) != null -> packageVersion
        userAgent == null -> null
        else -> chromeVersion.find(userAgent)?.groupValues?.get(1)
    }

    /** A dotted version after "Chrome/" in the user agent. */
    private val chromeVersion = Regex("""Chrome/(\d+(?:\.\d+)*)""")

    /** An unknown version counts as unsupported. */
    fun isSupported(version: String?): Boolean = (majorOf(version) ?: 0) >= MIN_MAJOR
}
