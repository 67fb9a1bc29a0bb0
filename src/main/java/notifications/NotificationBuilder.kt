package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Collects what a service sets for its notification and builds the platform Notification from it.
 * [notification] carries the fields set on it directly (icon, when) and the flags from [setFlag].
 */
class NotificationBuilder(private val context: Context, var channelId: String) {
    val notification = Notification()
    var showWhen = false
    var contentTitle: CharSequence? = null
    var contentIntent: PendingIntent? = null
    var priority = Notification.PRIORITY_DEFAULT
    private var defaults = 0

    fun setFlag(flag: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    fun setDefaultNotifyType(defaults: Int) {
        this.defaults = defaults
    }

    fun build(): Notification {
        val built = Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setWhen(notification.`when`)
            .setShowWhen(showWhen)
            .setContentTitle(contentTitle)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setDefaults(defaults)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        private const val MAX_TEXT_LENGTH = 5 * 1024

        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_TEXT_LENGTH) text.subSequence(0, MAX_TEXT_LENGTH) else text
    }
}
