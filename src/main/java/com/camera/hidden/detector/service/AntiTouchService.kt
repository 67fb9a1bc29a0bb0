/*
 * Runs in the background and raises an alarm when the device is moved. onCreate creates the
 * notification channel on API 26 and later and posts notification 185, which opens AlarmActivity.
 * It promotes the service to the foreground only if the process is currently in the foreground.
 * onStartCommand resets the motion state and subscribes to the accelerometer. onSensorChanged
 * tracks the change in total acceleration and, once that change passes a threshold, starts
 * AlarmController and shows AlarmActivity. onDestroy stops the sensor, removes the notification
 * and stops the alarm.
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
import kotlin.math.sqrt

class AntiTouchService : Service(), SensorEventListener {
    private var sensorManager: SensorManager? = null
    /**
     * The last two acceleration magnitudes in m/s² and a decaying sum of their differences; all
     * three are reset on every start command.
     */
    private var previousMagnitude = 0.0F
    private var magnitude = 0.0F
    private var motionLevel = 0.0F
    private lateinit var notificationManager: NotificationManager


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned here because onDestroy relies on it being initialised to cancel the
        // notification.
        notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            val channel = ChannelFactory.antiTouch()
            NotificationChannelHelper.configure(channel)

            notificationManager.createNotificationChannel(channel)
        }


        val notificationIntent = Intent(this, AlarmActivity::class.java)
        notificationIntent.setAction(Intent.ACTION_MAIN)
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // The other alarm services build an equal intent with the same request code 1, so they all
        // get the same PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            applicationContext, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationBuilder(applicationContext, "AntiTouchBackgroundService")
        builder.notification.icon = R.drawable.ic_security_notification
        builder.notification.`when` = System.currentTimeMillis()
        builder.showWhen = true
        builder.channelId = "AntiTouchBackgroundService"
        builder.contentTitle = NotificationBuilder.limitLength("Anti touch service")
        builder.contentIntent = contentIntent
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        builder.setDefaultNotifyType(Notification.DEFAULT_ALL)
        builder.priority = 5
        val notification: Notification = builder.build()
        // Posting with the same id that startForeground uses means promotion reuses this
        // notification, and a background start still leaves it visible.
        notificationManager.notify(185, notification)

        val info = ActivityManager.RunningAppProcessInfo()
        // Fills importance for this app's own process, which decides whether foreground promotion
        // is attempted below.
        ActivityManager.getMyMemoryState(info)
        val isInBackground = info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        Log.d("isInBackground", "${info.processName} ${info.importance} $isInBackground")
        // Promote to a foreground service only while the app process is in the foreground
        if (isInBackground==false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundServiceHelper.startAntiTouchForeground(this, notification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    185,
                    notification
                )
            } else {
                startForeground(
                    185,
                    notification
                )
            }
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        motionLevel = 0.0F
        // Starting magnitude at standard gravity makes the first reading of a device at rest
        // (about 9.81) give a change near zero instead of a jump from 0.
        magnitude = SensorManager.GRAVITY_EARTH
        previousMagnitude = magnitude

        // getDefaultSensor returns null on a device without an accelerometer, and that null is
        // passed straight through here.
        sensorManager?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)

        // START_STICKY asks the system to recreate the service after killing it, calling this
        // again with a null intent.
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor == null) {
            return
        }

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val values = event.values.copyOf()
            val x = values[0]
            val y = values[1]
            val z = values[2]

            // Order matters: the old magnitude is saved before the new one is computed, so the
            // difference below spans exactly one event.
            previousMagnitude = magnitude
            magnitude = sqrt(x * x + y * y + z * z)

            // Smoothed change of the acceleration magnitude
            motionLevel = motionLevel * 0.5f + (magnitude - previousMagnitude)
            Log.d("AntiTouchService", "onSensorChanged: $x $y $z $motionLevel")
            // Example: from rest, a reading with magnitude 11.5 gives 0 * 0.5 + (11.5 - 9.81) =
            // 1.69, which triggers. If the next reading is unchanged, the level halves to 0.845
            // and does not trigger. A falling magnitude pushes the level down.
            if (motionLevel > 1.0F) {
                val activeAlarm = AlarmController.activeAlarm

                // Without this check, every event above the threshold during an active alarm would
                // restart it and launch another activity.
                if (activeAlarm == null) {
                    AlarmController.start(applicationContext)
                    val i = Intent(applicationContext, AlarmActivity::class.java)
                    // A service is not an activity, so starting one from here needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onDestroy() {
        // The listener is removed before the alarm is stopped, so a late sensor event cannot start
        // a new alarm after onDestroy.
        sensorManager?.unregisterListener(this)
        super.onDestroy()
        notificationManager.cancel(185)
        AlarmController.stop()
    }

}
