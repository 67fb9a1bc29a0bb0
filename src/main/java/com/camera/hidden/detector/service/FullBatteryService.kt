/*
 * Follows the same pattern as the charger service but builds its BatteryReceiver with the value 5.
 * It listens for ACTION_BATTERY_CHANGED and lets that receiver decide when to act. onCreate sets
 * up channel ChannelFactory.fullBattery() and notification 160, and becomes a foreground service
 * only while the app's process is in the foreground. onDestroy reverses the start: it unregisters
 * the receiver, stops AlarmController and cancels notification 160.
 */
package com.camera.hidden.detector.service

import alarm.AlarmController
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.camera.hidden.detector.AlarmActivity
import com.camera.hidden.detector.R
import foreground.ForegroundServiceHelper
import notifications.ChannelFactory
import notifications.NotificationBuilder
import notifications.NotificationChannelHelper
import receivers.BatteryReceiver

class FullBatteryService : Service() {
    private var batteryReceiver: BatteryReceiver? = null

    private var notificationManager: NotificationManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // The safe cast leaves the manager null if the lookup fails; the ?. calls below then skip
        // the channel and the notification.
        notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            val channel = ChannelFactory.fullBattery()
            NotificationChannelHelper.configure(channel)

            notificationManager?.createNotificationChannel(channel)
        }


        val notificationIntent = Intent(this, AlarmActivity::class.java)
        notificationIntent.setAction(Intent.ACTION_MAIN)
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val contentIntent = PendingIntent.getActivity(
            applicationContext, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationBuilder(applicationContext, "FullBatteryBackgroundService")
        builder.notification.icon = R.drawable.ic_security_notification
        builder.notification.`when` = System.currentTimeMillis()
        builder.showWhen = true
        builder.channelId = "FullBatteryBackgroundService"
        builder.contentTitle = NotificationBuilder.limitLength("Full battery service")
        builder.contentIntent = contentIntent
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        builder.setDefaultNotifyType(Notification.DEFAULT_ALL)
        builder.priority = 5
        val notification: Notification = builder.build()
        // Posted before any promotion, so the notification exists even when the process is in the
        // background and startForeground is skipped.
        notificationManager?.notify(160, notification)

        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Any importance other than IMPORTANCE_FOREGROUND, including visible or service levels,
        // counts as background here.
        val isInBackground = info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        Log.d("isInBackground", "${info.processName} ${info.importance} $isInBackground")
        // Promote to a foreground service only while the app process is in the foreground
        if (isInBackground==false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundServiceHelper.startFullBatteryForeground(this, notification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    160,
                    notification
                )
            } else {
                startForeground(
                    160,
                    notification
                )
            }
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Unregistering the previous receiver keeps a second start command from leaving two
        // receivers active.
        batteryReceiver?.let { unregisterReceiver(it) }
        batteryReceiver = BatteryReceiver(this, 5)
        // Because the battery broadcast is sticky, the receiver is delivered the current battery
        // state right after registration.
        registerReceiver(batteryReceiver, intentFilter)

        // START_STICKY brings the service back after the system kills it, and the recreated
        // service registers a new receiver in this method.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        // The reference is dropped so a new start after destruction begins with no receiver to
        // unregister.
        batteryReceiver = null
        super.onDestroy()
        AlarmController.stop()
        notificationManager?.cancel(160)
    }
}
