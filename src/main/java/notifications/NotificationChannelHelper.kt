package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

/** Makes the services' channels: [prepare], then a channel, then [configure] it. */
object NotificationChannelHelper {
    private var importance = NotificationManager.IMPORTANCE_DEFAULT

    /** The services' notices are standing status, not alerts (the alarm rings by itself): low importance. */
    fun prepare() {
        importance = NotificationManager.IMPORTANCE_LOW
    }

    fun createChannel() = channel("CameraBackgroundService", "Camera service")

    fun channel(id: String, name: String) = NotificationChannel(id, name, importance)

    fun configure(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
