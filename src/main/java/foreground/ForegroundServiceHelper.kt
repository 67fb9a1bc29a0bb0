package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** startForeground with the type that the manifest declares for each service (API 34 and later). */
object ForegroundServiceHelper {
    fun start(service: Service, notification: Notification) =
        service.startForeground(190, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)

    fun startAntiTouchForeground(service: Service, notification: Notification) = startSpecialUse(service, 185, notification)

    fun startChargingForeground(service: Service, notification: Notification) = startSpecialUse(service, 61, notification)

    fun startFullBatteryForeground(service: Service, notification: Notification) = startSpecialUse(service, 160, notification)

    fun startPocketForeground(service: Service, notification: Notification) = startSpecialUse(service, 180, notification)

    private fun startSpecialUse(service: Service, id: Int, notification: Notification) =
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
}
