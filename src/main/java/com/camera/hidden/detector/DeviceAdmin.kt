/*
 * Reacts to device-admin unlock events. onReceive first refreshes two feature flags from
 * AlarmController, then the base class dispatches to the callbacks. A failed unlock either
 * triggers the camera broadcast or stops CameraService, and counts toward a wrong-password alarm.
 * A successful unlock resets that count and stops the alarm.
 */
package com.camera.hidden.detector

import alarm.AlarmController
import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.UserHandle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import callbacks.AdminReceiveTask
import kotlinx.coroutines.runBlocking
import utils.AppStateChecker
import utils.PreferenceHelper

class DeviceAdmin : DeviceAdminReceiver() {
    // when admin is deactivated
    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Toast.makeText(context, "Disabled Admin Permission For Camera Detector", Toast.LENGTH_SHORT).show()
    }

    // when admin is activated
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Toast.makeText(context, "Enabled Admin Permission For Camera Detector", Toast.LENGTH_SHORT).show()
    }

    // when password failed
    override fun onPasswordFailed(context: Context, intent: Intent, user: UserHandle) {
        super.onPasswordFailed(context, intent, user)
        // With camera permission the broadcast goes to CameraService's receiver; without it, the
        // service is stopped instead. In both branches nothing happens unless
        // AppStateChecker.check returns true.
        if(isIntruderAlertActive){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {

                Log.d("DeviceAdmin", "onPasswordFailed: Return11")

                if(AppStateChecker.check(context)){
                    Log.d("DeviceAdmin", "onPasswordFailed: Return22")
                    context.stopService(Intent(context, CameraService::class.java))
                }
            } else {
                if(AppStateChecker.check(context)){
                    val customIntent = Intent("com.example.broadcast.CUSTOM_ACTION")
                    customIntent.putExtra("com.example.broadcast.EXTRA_MESSAGE", "")
                    context.sendBroadcast(customIntent)
                }
            }
        }
        if(isWrongPasswordActive){

            // The count persists in preferences across broadcasts. A stored 2 becomes 3 here,
            // which reaches the threshold and starts the alarm unless one is already active. Later
            // failures keep counting but never start a second alarm.
            val count = PreferenceHelper.preferences().getInt("count_wrong_password",0) + 1
            PreferenceHelper.saveWrongPasswordCount(count)

            if(count >= 3 && AlarmController.activeAlarm == null){
                AlarmController.start(context)
            }
        }
        Log.d("DeviceAdmin", "onPasswordFailed: Failed")
    }

    // when password Success
    override fun onPasswordSucceeded(context: Context, intent: Intent, user: UserHandle) {
        super.onPasswordSucceeded(context, intent, user)
        if(isIntruderAlertActive) {
            Toast.makeText(
                context,
                "If the photo has not appeared, please wait a few minutes for it to sync",
                Toast.LENGTH_SHORT
            ).show()
        }

        if(isWrongPasswordActive){
            // Resets the streak so the next failure counts from 1 again.
            PreferenceHelper.saveWrongPasswordCount(0)
            AlarmController.stop()
        }

        Log.d("DeviceAdmin", "onPasswordFailed: Success")
    }

    var isIntruderAlertActive = false // Default state

    var isWrongPasswordActive = false

    override fun onReceive(context: Context, intent: Intent) {
        // Both flags must be set before super.onReceive, because that call is what dispatches to
        // onPasswordFailed and onPasswordSucceeded. Without this, the callbacks would see the
        // false defaults.
        isIntruderAlertActive = AlarmController.intruderAlertEnabled
        isWrongPasswordActive = AlarmController.wrongPasswordAlertEnabled


        // Blocks the receiving thread until AdminReceiveTask completes, so it finishes before the
        // callbacks run.
        runBlocking(block = AdminReceiveTask(this, context, null))

        Log.d("DeviceAdmin", "isIntruderAlertActiveonReceive: $isIntruderAlertActive")
        Log.d("DeviceAdmin", "isWrongPasswordActiveonReceive: $isWrongPasswordActive")

        super.onReceive(context, intent)
    }
}
