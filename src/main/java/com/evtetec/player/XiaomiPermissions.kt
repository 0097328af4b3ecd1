package com.evtetec.player

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * MIUI's own permission screens, which the stock settings do not reach: the permission editor
 * (pop-ups, starts from the background) and the autostart list.
 */
object XiaomiPermissions {
    private const val SECURITY_CENTER = "com.miui.securitycenter"

    /** MIUI's permission editor, opened on this app. */
    fun otherPermissions(context: Context): Intent =
        Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName(SECURITY_CENTER, "com.miui.permcenter.permissions.PermissionsEditorActivity")
            .putExtra("extra_pkgname", context.packageName)

    /** MIUI's list of apps allowed to start by themselves. */
    fun autostart(): Intent =
        Intent().setClassName(SECURITY_CENTER, "com.miui.permcenter.autostart.AutoStartManagementActivity")

    /** The screens exist on Xiaomi devices only. */
    fun available(context: Context): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
}
