package co.veldatec.activitylogger

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

// Grants the app holds; the device admin is granted by the user in the system's settings.
object Permissions {
    fun isAdminActive(context: Context): Boolean =
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isAdminActive(ComponentName(context, AdminReceiver::class.java))
}
