package com.evtetec.player.update

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin receiver through which the player becomes device owner.
 * Ownership lets UpdatePolicy.installMode pick silent installs.
 */
class AdminReceiver : DeviceAdminReceiver()
