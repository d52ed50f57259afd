package com.torvolin.family

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin component that makes this app a device owner; ManagedPolicy acts through it.
 */
class TorvoLinAdminReceiver : DeviceAdminReceiver()
