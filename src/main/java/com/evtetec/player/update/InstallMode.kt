package com.evtetec.player.update

/** How the installer session behaves when it runs. */
enum class InstallMode {
    /** Installs without showing UI. */
    SILENT,
    /** The installer's own confirmation dialog shows on the box. */
    INTERACTIVE,
    /** Only records the update. */
    RECORD_ONLY
}
