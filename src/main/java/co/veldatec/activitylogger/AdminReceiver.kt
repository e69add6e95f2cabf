package co.veldatec.activitylogger

import android.app.admin.DeviceAdminReceiver

// The device-admin receiver that lets LOCK_SCREEN automations call lockNow (see xml/device_admin).
class AdminReceiver : DeviceAdminReceiver()
