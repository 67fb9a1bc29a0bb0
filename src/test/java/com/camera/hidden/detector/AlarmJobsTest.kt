package com.camera.hidden.detector

import alarm.AlarmController
import android.app.NotificationManager
import android.hardware.Sensor
import android.os.BatteryManager
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
    private val device = Device()
    private val notifications = shadowOf(device.app.getSystemService(NotificationManager::class.java))

    @After
    fun silence() = AlarmController.stop()

    private fun alarmScreens() = device.log.count { it == "started activity ${AlarmActivity::class.java.name}" }

    @Test
    fun antiTouchRingsOnceOnASuddenMoveAndStopsWithTheService() {
        val accelerometer = device.sensor(Sensor.TYPE_ACCELEROMETER)
        device.call("startService", "AntiTouchService")
        assertEquals("AntiTouchBackgroundService", notifications.getNotification(185).channelId)

        device.sense(accelerometer, 0f, 0f, 9.81f)
        device.sense(accelerometer, 0f, 0.5f, 9.9f)
        assertNull("resting and small moves stay under the threshold", AlarmController.activeAlarm)
        device.sense(accelerometer, 4f, 3f, 12f)
        val ringing = AlarmController.activeAlarm
        assertTrue(ringing!!.isPlaying && ringing.isLooping)
        device.sense(accelerometer, 9f, 9f, 20f)
        assertEquals(1, alarmScreens())
        assertTrue(AlarmController.activeAlarm === ringing)

        device.call("stopService", "AntiTouchService")
        assertNull(notifications.getNotification(185))
        assertNull(AlarmController.activeAlarm)
    }

    @Test
    fun pocketRingsWhenFarAndIsSilencedWhenNear() {
        val proximity = device.sensor(Sensor.TYPE_PROXIMITY)
        device.call("startService", "PocketAlarmService")
        assertNotNull(notifications.getNotification(180))
        device.sense(proximity, 0f)
        assertNull(AlarmController.activeAlarm)
        device.sense(proximity, 5f)
        device.sense(proximity, 5f)
        assertNotNull(AlarmController.activeAlarm)
        assertEquals(1, alarmScreens())
        device.sense(proximity, 0f)
        assertNull(AlarmController.activeAlarm)
    }

    @Test
    fun chargerRemovalRingsOnceWhenUnplugged() {
        device.battery(BatteryManager.BATTERY_PLUGGED_AC, 50)
        device.call("startService", "ChargingRemovalService")
        assertNotNull(notifications.getNotification(61))
        assertNull(AlarmController.activeAlarm)
        device.battery(0, 50)
        device.battery(0, 49)
        assertNotNull(AlarmController.activeAlarm)
        assertEquals(1, alarmScreens())
    }

    @Test
    fun fullBatteryRingsWhenTheLevelReachesTheScale() {
        device.battery(BatteryManager.BATTERY_PLUGGED_USB, 99)
        device.call("startService", "FullBatteryService")
        assertNotNull(notifications.getNotification(160))
        assertNull(AlarmController.activeAlarm)
        device.battery(BatteryManager.BATTERY_PLUGGED_USB, 100)
        assertNotNull(AlarmController.activeAlarm)
        assertEquals(1, alarmScreens())
    }

    @Test
    fun alarmScreenNamesTheServiceAndItsOffButtonSilencesAndStopsAll() {
        device.battery(BatteryManager.BATTERY_PLUGGED_AC, 50)
        device.call("startService", "FullBatteryService")
        val pocket = device.sensor(Sensor.TYPE_PROXIMITY)
        device.call("startService", "PocketAlarmService")
        device.sense(pocket, 5f)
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
