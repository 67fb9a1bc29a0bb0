/*
 * Replays a script of Flutter calls and device events against the app and prints what each step
 * caused. Steps come from the calls property, split on semicolons. A device step is turned into a
 * broadcast, sensor readings, a permission grant or a wait; any other step is sent through
 * Device.call with its parsed argument. After every step, run settles the app, the new log lines
 * print, and report lists notifications, alarm state, saved photos and the detector's reading.
 */
package com.camera.hidden.detector

import alarm.AlarmController
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.hardware.Sensor
import android.os.BatteryManager
import android.os.Environment
import com.camera.hidden.detector.ai_detector.AiDetectorActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start (not a test: surefire runs it only by name, see README): MainActivity under
 * Robolectric, with the Flutter side's calls from -Dcalls="method[:argument]; ..." and the
 * device's events (device:failedUnlock, device:unlock, device:unplug, device:full, device:shake,
 * device:far, device:near, device:wait=millis, device:grantCamera); prints each answer and what it started.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val device = Device()
        val app = device.app
        // Sensors and a charging battery at 80% are set up before any step, so the app finds them
        // when it starts listening.
        val accelerometer = device.sensor(Sensor.TYPE_ACCELEROMETER)
        val proximity = device.sensor(Sensor.TYPE_PROXIMITY)
        device.battery(BatteryManager.BATTERY_PLUGGED_AC, 80)
        println("started ${device.main.javaClass.name}")

        for (step in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = step.substringBefore(':')
            // The text after the first colon is parsed by value; a step without a colon has a null
            // argument.
            val argument = step.substringAfter(':', "").takeIf { it.isNotEmpty() }?.let(::value)
            println("> $step")
            val seen = device.log.size
            if (method == "device") {
                // shake sends three z readings rising from 9.8 to 25; wait=1250 runs 12 passes of
                // 100 ms, since the division truncates.
                when (argument) {
                    "failedUnlock" -> device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
                    "unlock" -> device.admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)
                    "unplug" -> device.battery(0, 80)
                    "full" -> device.battery(BatteryManager.BATTERY_PLUGGED_AC, 100)
                    "shake" -> listOf(9.8f, 15f, 25f).forEach { device.sense(accelerometer, 0f, 0f, it) }
                    "far" -> device.sense(proximity, 5f)
                    "near" -> device.sense(proximity, 0f)
                    "grantCamera" -> shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
                    is Map<*, *> -> repeat(((argument["wait"] as String).toLong() / 100).toInt()) { device.run(100); Thread.sleep(5) }
                    else -> println("unknown device event $argument")
                }
            } else {
                println("answered: ${device.call(method, argument)}")
            }
            device.run()
            device.log.drop(seen).forEach(::println)
            report(device)
        }
    }

    /**
     * "true" and "false" become Booleans, and text with '=' becomes a map, so "wait=500,on=true"
     * gives {wait: "500", on: true}; anything else stays a string.
     */
    private fun value(text: String): Any = when {
        text == "true" || text == "false" -> text.toBoolean()
        '=' in text -> text.split(',').associate { it.substringBefore('=') to value(it.substringAfter('=')) }
        else -> text
    }

    private fun report(device: Device) {
        val app = device.app
        val posted = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { "${it.id} ${it.notification.channelId}" }
        println("  notifications: $posted; alarm ${if (AlarmController.activeAlarm?.isPlaying == true) "ringing" else "silent"}")
        // Each saved picture is copied into target/photos, replacing an earlier copy of the same
        // name.
        app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.listFiles()?.forEach {
            println("  photo: ${it.copyTo(File("target/photos", it.name), true)} (${it.length()} bytes)")
        }
        // A detector that is finishing or was never opened prints nothing.
        device.activities.map { it.get() }.filterIsInstance<AiDetectorActivity>().lastOrNull()?.takeUnless { it.isFinishing }?.binding?.let {
            println("  detector: '${it.percentText.text}', boxes ${it.boxOverlay.detections}")
        }
    }
}
