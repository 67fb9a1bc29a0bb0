/*
 * Runs a background service that posts a camera notification and moves itself to the foreground
 * only when the process is already foreground. It also listens for the app-internal broadcast that
 * DeviceAdmin sends on a failed unlock. onCreate sets up the channel, the notification and the
 * CameraX provider. Each onStartCommand replaces the broadcast receiver and then applies a 300 ms
 * start debounce, and onDestroy unregisters the receiver, which is the state these three methods
 * share.
 */
package com.camera.hidden.detector

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import foreground.ForegroundServiceHelper
import notifications.NotificationBuilder
import notifications.NotificationChannelHelper
import receivers.BatteryReceiver

class CameraService : LifecycleService() {
    private var cameraSession: Camera? = null
    private var receiver : BatteryReceiver? = null
    private lateinit var notificationManager: NotificationManager

    var cameraProvider : ProcessCameraProvider? = null

    private var cameraManager: CameraManager? = null
    /**
     * Elapsed-realtime millis of the last start accepted by the debounce in onStartCommand; it
     * stays 0 until the first one.
     */
    private var lastStartTime: Long = 0

    companion object {
        const val DEFAULT_CODE = 0
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("CamManager", "startCamera: 1")

        // The provider arrives asynchronously on the main executor. cameraProvider stays null
        // until then.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
        }, ContextCompat.getMainExecutor(this))

        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26, and the channel must be registered before the
        // notification below is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            val channel: NotificationChannel = NotificationChannelHelper.createChannel()
            NotificationChannelHelper.configure(channel)
            notificationManager.createNotificationChannel(channel)
        }

        val builder: NotificationBuilder =
            NotificationBuilder(applicationContext, "CameraBackgroundService")

        builder.notification.icon = R.drawable.ic_background_camera

        builder.notification.`when` = System.currentTimeMillis()

        builder.showWhen = true
        builder.channelId = "CameraBackgroundService"
        builder.contentTitle = NotificationBuilder.limitLength("Camera service")
        // Posting again under the same id then updates the notification without sounding or
        // vibrating a second time.
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        builder.setDefaultNotifyType(Notification.DEFAULT_ALL)
        builder.priority = 5

        val notification: Notification = builder.build()

        // The same id 190 is passed to startForeground, so the foreground notification replaces
        // this one instead of adding a second.
        notificationManager.notify(
            190,
            notification
        )

        // Reads this process's importance. Only at IMPORTANCE_FOREGROUND is startForeground
        // called; otherwise the service stays a plain started service showing just the posted
        // notification.
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        val isInBackground = appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        Log.d("isInBackground", appProcessInfo.processName + " " + appProcessInfo.importance + " " + isInBackground)

        if (!isInBackground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundServiceHelper.start(this, notification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(190, notification)
            } else {
                startForeground(190, notification)
            }
        }

    }

    override fun onDestroy() {
        try {
            unregisterReceiver(receiver)
            receiver = null
        } catch (e: Exception) {
            Log.e("CameraService", "onDestroy: ${e}")
        }


        stopSelf()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)


        // This is the action DeviceAdmin broadcasts on a failed password, so that broadcast
        // reaches the receiver registered below. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        val intentFilter = IntentFilter("com.example.broadcast.CUSTOM_ACTION")
        // Hủy đăng ký receiver cũ trước khi tạo receiver mới
        receiver?.let { unregisterReceiver(it) }
        // Khởi tạo biến receiver và gán cho nó
        receiver = BatteryReceiver(this, 2)
        // Đăng ký broadcast receiver với biến receiver đã được khởi tạo
        ContextCompat.registerReceiver(this, receiver!!, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        try {
            // The receiver above is replaced on every call, but a start within 300 ms of the last
            // accepted one returns early and leaves lastStartTime unchanged. For example, if a
            // start is accepted at 10 000 ms, a call at 10 200 returns early and a call at 10 350
            // is accepted. Both paths return START_STICKY.
            if (SystemClock.elapsedRealtime() - lastStartTime < 300) {
                Log.d("CameraService", "onStartCommand: Return1")
                return START_STICKY
            }
            lastStartTime = SystemClock.elapsedRealtime()
            Log.d("CameraService", "onStartCommand: HHHHH")

        }catch (e : Exception){
            e.printStackTrace()
        }

        return START_STICKY
    }

}
