/*
 * Raises an alarm based on the proximity sensor. onCreate posts notification 180 on the pocket
 * channel and promotes the service to the foreground only while the process is in the foreground.
 * onStartCommand subscribes to the default proximity sensor at normal rate. onSensorChanged starts
 * AlarmController and opens AlarmActivity when the absolute reading is at least 1. Any smaller
 * reading calls AlarmController.stop(), so the alarm follows the sensor in both directions.
 * onDestroy unsubscribes, removes the notification and stops the alarm.
 */
package com.camera.hidden.detector.service

import alarm.AlarmController
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.camera.hidden.detector.AlarmActivity
import com.camera.hidden.detector.R
import foreground.ForegroundServiceHelper
import notifications.ChannelFactory
import notifications.NotificationBuilder
import notifications.NotificationChannelHelper
import kotlin.math.abs

class PocketAlarmService : Service(), SensorEventListener {
    private var sensorManager: SensorManager? = null

    private lateinit var notificationManager: NotificationManager


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            val channel = ChannelFactory.pocket()
            NotificationChannelHelper.configure(channel)

            notificationManager.createNotificationChannel(channel)
        }


        val notificationIntent = Intent(this, AlarmActivity::class.java)
        notificationIntent.setAction(Intent.ACTION_MAIN)
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val contentIntent = PendingIntent.getActivity(
            applicationContext, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The builder is constructed with "1", but channelId is then set to
        // "PocketAlarmBackgroundService" before build.
        val builder = NotificationBuilder(applicationContext, "1")
        builder.notification.icon = R.drawable.ic_security_notification
        builder.notification.`when` = System.currentTimeMillis()
        builder.showWhen = true
        builder.channelId = "PocketAlarmBackgroundService"
        builder.contentTitle = NotificationBuilder.limitLength("Pocket alarm service")
        builder.contentIntent = contentIntent
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        builder.setDefaultNotifyType(Notification.DEFAULT_ALL)
        builder.priority = 5
        val notification: Notification = builder.build()
        // Id 180 matches both startForeground calls and the cancel in onDestroy.
        notificationManager.notify(180, notification)

        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Promotion is skipped when the process is not in the foreground, leaving notification 180
        // posted as an ordinary notification.
        val isInBackground = info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        Log.d("isInBackground", "${info.processName} ${info.importance} $isInBackground")
        // Promote to a foreground service only while the app process is in the foreground
        if (isInBackground==false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundServiceHelper.startPocketForeground(this, notification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    180,
                    notification
                )
            } else {
                startForeground(
                    180,
                    notification
                )
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the device has no proximity sensor, and that value
        // goes straight into registerListener.
        val proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        // Each start command registers this service again as the listener.
        sensorManager?.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)

        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor == null) {
            return
        }
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            Log.d("PocketAlarmService", "SensorEvent: ${event.values.copyOf()}")
            // The first value of a proximity event is the distance reading.
            val distance = event.values[0]
            // Example: readings of 5 and 0 go different ways. The 5 passes abs(5) >= 1 and starts
            // the alarm if none is active; the 0 falls to the else branch and stops it.
            if(abs(distance)>=1F) {
                Log.d("PocketAlarmService", "onSensorChanged: more than maximumRange ")
                val activeAlarm = AlarmController.activeAlarm

                // The active-alarm check keeps repeated far readings from restarting the alarm or
                // stacking more AlarmActivity instances.
                if (activeAlarm == null) {
                    AlarmController.start(applicationContext)
                    val i = Intent(applicationContext, AlarmActivity::class.java)
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                }
            } else{
                // Runs on every near reading, whether or not an alarm is active, through the same
                // AlarmController the other services use.
                AlarmController.stop()
                Log.d("PocketAlarmService", "onSensorChanged: lower than maximumRange")
            }

        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onDestroy() {
        // Unregistering first keeps a pending proximity event from starting a new alarm after the
        // stop below.
        sensorManager?.unregisterListener(this)
        super.onDestroy()
        notificationManager.cancel(180)
        AlarmController.stop()
    }
}
