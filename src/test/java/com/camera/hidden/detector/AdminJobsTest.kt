package com.camera.hidden.detector

import alarm.AlarmController
import android.Manifest
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import utils.PreferenceHelper

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    private val device = Device()
    private val pictures get() = device.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.toList()

    @After
    fun reset() {
        AlarmController.stop()
        AlarmController.intruderAlertEnabled = false
        AlarmController.wrongPasswordAlertEnabled = false
    }

    private fun count() = PreferenceHelper.preferences().getInt("count_wrong_password", -1)

    @Test
    fun thirdWrongPasswordRingsOnceAndASuccessResetsEvenInAFreshProcess() {
        device.call("setWrongPasswordAlert", true)
        AlarmController.wrongPasswordAlertEnabled = false // a fresh process: only the stored switch is left
        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        assertEquals(2, count())
        assertNull(AlarmController.activeAlarm)
        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        val ringing = AlarmController.activeAlarm
        assertTrue(ringing!!.isPlaying)
        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        assertTrue(AlarmController.activeAlarm === ringing)

        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)
        assertEquals(0, count())
        assertNull(AlarmController.activeAlarm)
    }

    @Test
    fun nothingCountsWithTheSwitchOff() {
        device.call("setWrongPasswordAlert", false)
        repeat(3) { device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED) }
        assertEquals(-1, count())
        assertNull(AlarmController.activeAlarm)
    }

    @Test
    fun failedUnlockTakesAnIntruderPhotoOfWhatTheCameraSees() {
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA)
        device.call("setIntruderAlert", true)
        device.call("startService", "CameraService")
        val notice = shadowOf(device.app.getSystemService(NotificationManager::class.java)).getNotification(190)
        assertEquals("CameraBackgroundService", notice.channelId)
        assertNotNull(device.service<CameraService>().cameraProvider)

        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        val photo = BitmapFactory.decodeFile(pictures.single().path)
        assertEquals(Color.GRAY, photo.getPixel(photo.width / 2, photo.height / 2))

        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)
        assertEquals("If the photo has not appeared, please wait a few minutes for it to sync", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noPhotoWithoutCameraPermissionOrWithoutTheService() {
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA)
        device.call("setIntruderAlert", true)
        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        assertTrue(pictures.isEmpty())

        shadowOf(device.app).denyPermissions(Manifest.permission.CAMERA)
        device.call("startService", "CameraService")
        device.admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        assertTrue("the service is stopped instead", device.services.isEmpty())
        assertTrue(pictures.isEmpty())
    }

    @Test
    fun adminToastsAndTheRequestForAdmin() {
        DeviceAdmin().onReceive(device.app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        assertEquals("Enabled Admin Permission For Camera Detector", ShadowToast.getTextOfLatestToast())
        DeviceAdmin().onReceive(device.app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED))
        assertEquals("Disabled Admin Permission For Camera Detector", ShadowToast.getTextOfLatestToast())

        device.call("requestDeviceAdmin")
        assertEquals("started activity ${DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN}", device.log.last())
    }
}
