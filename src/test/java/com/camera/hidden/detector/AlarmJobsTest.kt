package com.camera.hidden.detector

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.view.WindowManager
import com.camera.hidden.detector.service.AntiTouchService
import com.camera.hidden.detector.service.ChargingRemovalService
import com.camera.hidden.detector.service.FullBatteryService
import com.camera.hidden.detector.service.PocketAlarmService
import d5.AlarmController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
    private val device = Device()
    private val notifications = device.app.getSystemService(NotificationManager::class.java)
    private val sensors = device.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @After
    fun silence() = AlarmController.stop()

    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    private fun battery(plugged: Int, level: Int) = device.app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun alarmScreens() = device.run().count { it == "started activity ${AlarmActivity::class.java.name}" }

    @Test
    fun antiTouchRingsOnceOnASuddenMoveAndStopsWithTheService() {
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        device.call("startService", "AntiTouchService")
        assertEquals("AntiTouchBackgroundService", shadowOf(notifications).getNotification(185).channelId)

        send(accelerometer, 0f, 0f, 9.81f)
        send(accelerometer, 0f, 0.5f, 9.9f)
        assertNull("resting and small moves stay under the threshold", AlarmController.activeAlarm)
        send(accelerometer, 4f, 3f, 12f)
        val ringing = AlarmController.activeAlarm
        assertTrue(ringing!!.isPlaying && ringing.isLooping)
        send(accelerometer, 9f, 9f, 20f)
        assertEquals(1, alarmScreens())
        assertTrue(AlarmController.activeAlarm === ringing)

        device.call("stopService", "AntiTouchService")
        assertNull(shadowOf(notifications).getNotification(185))
        assertNull(AlarmController.activeAlarm)
    }

    @Test
    fun pocketRingsWhenFarAndIsSilencedWhenNear() {
        val proximity = sensor(Sensor.TYPE_PROXIMITY)
        device.call("startService", "PocketAlarmService")
        assertNotNull(shadowOf(notifications).getNotification(180))
        send(proximity, 0f)
        assertNull(AlarmController.activeAlarm)
        send(proximity, 5f)
        send(proximity, 5f)
        assertNotNull(AlarmController.activeAlarm)
        assertEquals(1, alarmScreens())
        send(proximity, 0f)
        assertNull(AlarmController.activeAlarm)
    }

    @Test
    fun chargerRemovalRingsOnceWhenUnplugged() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50)
        device.call("startService", "ChargingRemovalService")
        assertNotNull(shadowOf(notifications).getNotification(61))
        assertNull(AlarmController.activeAlarm)
        battery(0, 50)
        battery(0, 49)
        assertNotNull(AlarmController.activeAlarm)
        assertEquals(1, alarmScreens())
    }

    @Test
    fun fullBatteryRingsWhenTheLevelReachesTheScale() {
        battery(BatteryManager.BATTERY_PLUGGED_USB, 99)
        device.call("startService", "FullBatteryService")
        assertNotNull(shadowOf(notifications).getNotification(160))
        assertNull(AlarmController.activeAlarm)
        battery(BatteryManager.BATTERY_PLUGGED_USB, 100)
        assertNotNull(AlarmController.activeAlarm)
        assertEquals(1, alarmScreens())
    }

    @Test
    fun alarmScreenNamesTheServiceAndItsOffButtonSilencesAndStopsAll() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50)
        device.call("startService", "FullBatteryService")
        val pocket = sensor(Sensor.TYPE_PROXIMITY)
        device.call("startService", "PocketAlarmService")
        send(pocket, 5f)
        assertEquals(1, alarmScreens())
        val screen = device.activity<AlarmActivity>()
        assertEquals("Pocket Alarm", screen.binding.title.text.toString())
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, screen.window.attributes.screenBrightness)

        screen.binding.userBtnOff.performClick()
        assertNull(AlarmController.activeAlarm)
        assertTrue(screen.isFinishing)
        device.run()
        assertTrue(device.services.isEmpty())
        device.activities.last().destroy()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.window.attributes.screenBrightness)
    }
}
