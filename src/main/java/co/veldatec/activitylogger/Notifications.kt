/*
 * Posts a notification with the given id, title and text on a single default-importance channel,
 * registering that channel on each call before notifying.
 */
package co.veldatec.activitylogger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

// Posts the app's notifications on its one channel.
object Notifications {
    private const val CHANNEL = "qlog_alerts"

    fun alert(context: Context, id: Int, title: String, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "qLog alerts", NotificationManager.IMPORTANCE_DEFAULT))
        // Posting again with the same id replaces the notification already shown under it.
        manager.notify(id, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_qlog)
            .setContentTitle(title)
            .setContentText(text)
            .build())
    }
}
