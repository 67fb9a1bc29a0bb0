package notifications

/** The alert services' channels; each id is the one that its service's notification names. */
object ChannelFactory {
    fun antiTouch() = NotificationChannelHelper.channel("AntiTouchBackgroundService", "Anti touch service")

    fun charger() = NotificationChannelHelper.channel("ChargerBackgroundService", "Charger service")

    fun fullBattery() = NotificationChannelHelper.channel("FullBatteryBackgroundService", "Full battery service")

    fun pocket() = NotificationChannelHelper.channel("PocketAlarmBackgroundService", "Pocket alarm service")
}
